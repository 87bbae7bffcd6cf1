/*
 * Maps one row of table region; its country links are plain int columns, and unannotated
 * ferienregionen holds only nested JSON children, never persisted.
 */
package de.lornelor.skiresort.model;

import java.util.List;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A region of the core data, linked to up to three countries (0 = none).
 */
@DatabaseTable(tableName = "region")
public class Region extends RegionBase {

    @DatabaseField
    public int land1;

    @DatabaseField
    public int land2;

    @DatabaseField
    public int land3;

    public List<Ferienregion> ferienregionen;

    public Region() {}
}
