/*
 * Maps one row of table land; its continent links are plain int columns, not foreign objects, and
 * unannotated regionen holds only nested JSON children.
 */
package de.lornelor.skiresort.model;

import java.util.List;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A country of the core data, linked to up to three continents (0 = none).
 */
@DatabaseTable(tableName = "land")
public class Land extends RegionBase {

    @DatabaseField
    public int kontinent1;

    @DatabaseField
    public int kontinent2;

    @DatabaseField
    public int kontinent3;

    public List<Region> regionen;

    public Land() {}
}
