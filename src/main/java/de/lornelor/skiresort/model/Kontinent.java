/*
 * Maps one row of table kontinent plus its ordernum column; laender carries no DatabaseField
 * annotation, so it never becomes a column.
 */
package de.lornelor.skiresort.model;

import java.util.List;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A continent of the core data. The countries are nested in the JSON only and are not persisted
 * with it.
 */
@DatabaseTable(tableName = "kontinent")
public class Kontinent extends RegionBase {

    @DatabaseField
    public int ordernum;

    public List<Land> laender;

    public Kontinent() {}
}
