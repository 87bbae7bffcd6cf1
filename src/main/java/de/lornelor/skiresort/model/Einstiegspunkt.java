/*
 * Maps one row of the Einstiegspunkt table through ORMLite. Rows are keyed by the string key
 * column and linked to their Resort through the resort_id column, which Resort's
 * einstiegspunkteListe collection reads back. Because the foreign field auto-refreshes, loading a
 * row also loads its Resort.
 */
package de.lornelor.skiresort.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Einstiegspunkt")
public class Einstiegspunkt {

    @DatabaseField(id = true)
    public String key;

    @DatabaseField
    public int numIndex;

    @DatabaseField
    public String skigebiet_en;

    @DatabaseField
    public String skigebiet_dt;

    @DatabaseField
    public String name_en;

    @DatabaseField
    public String name_dt;

    @DatabaseField
    public String adresse1;

    @DatabaseField
    public String adresse2;

    @DatabaseField
    public String adresse3;

    @DatabaseField
    public String plz;

    @DatabaseField
    public String ort;

    @DatabaseField
    public String land;

    @DatabaseField
    public float distance;

    /**
     * The boxed Double and Boolean columns can hold null, while the int and float columns cannot.
     */
    @DatabaseField
    public Double breitengrad;

    @DatabaseField
    public Double laengengrad;

    @DatabaseField
    public Boolean haupt;

    @DatabaseField
    public int region_id;

    @DatabaseField(columnName = "resort_id", foreign = true, foreignAutoRefresh = true)
    public Resort resort;

    /**
     * Only numIndex and region_id are hashed; key is ignored. For numIndex 2 and region_id 5 the
     * hash is 31 * (31 + 2) + 5 = 1028.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + numIndex;
        result = prime * result + region_id;
        return result;
    }

    /**
     * Two rows with different keys but the same numIndex and region_id are equal, so a HashSet
     * keeps only one of them.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Einstiegspunkt other = (Einstiegspunkt) obj;
        if (numIndex != other.numIndex)
            return false;
        if (region_id != other.region_id)
            return false;
        return true;
    }
}
