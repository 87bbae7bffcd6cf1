/*
 * Maps one row of table ferienregion, with region1 to region3 stored as plain int columns beside
 * those of RegionBase.
 */
package de.lornelor.skiresort.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A holiday region of the core data, linked to up to three regions (0 = none).
 */
@DatabaseTable(tableName = "ferienregion")
public class Ferienregion extends RegionBase {

    @DatabaseField
    public int region1;

    @DatabaseField
    public int region2;

    @DatabaseField
    public int region3;

    public Ferienregion() {}
}
