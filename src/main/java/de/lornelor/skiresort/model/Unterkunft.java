/*
 * Maps one row of the Unterkunft table through ORMLite, with no id field. A resort_id foreign
 * column auto-loads the owning Resort. Identity is defined only by numIndex together with
 * region_id.
 */
package de.lornelor.skiresort.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Unterkunft")
public class Unterkunft {

    @DatabaseField
    public int numIndex;

    @DatabaseField
    public String name_en;

    @DatabaseField
    public String name_de;

    @DatabaseField
    public String teaser_en;

    @DatabaseField
    public String teaser_de;

    @DatabaseField
    public String sterne;

    /**
     * The Java field is _logo but the column is logo, so query builders must use the column name
     * logo.
     */
    @DatabaseField(columnName = "logo")
    public String _logo;

    @DatabaseField
    public String adresse1;

    @DatabaseField
    public String adresse2;

    @DatabaseField
    public String plz;

    @DatabaseField
    public String ort;

    @DatabaseField
    public String land;

    /**
     * Coordinates are stored as strings, unlike Einstiegspunkt's Doubles, so map or distance code
     * must parse them and handle null or malformed text.
     */
    @DatabaseField
    public String position_laengengrad;

    @DatabaseField
    public String position_breitengrad;

    /**
     * entfernung is a stored column, not computed here from the coordinates.
     */
    @DatabaseField
    public float entfernung;

    @DatabaseField
    public String tel;

    @DatabaseField
    public String fax;

    @DatabaseField
    public String email;

    @DatabaseField
    public String www;

    @DatabaseField
    public String www_ad;

    @DatabaseField
    public String bild10;

    @DatabaseField
    public String res;

    @DatabaseField
    public String bild1;

    @DatabaseField
    public String bild2;

    @DatabaseField
    public String bild3;

    @DatabaseField
    public String bild4;

    @DatabaseField
    public String bild5;

    @DatabaseField
    public String bild6;

    @DatabaseField
    public String bild7;

    @DatabaseField
    public String bild8;

    @DatabaseField
    public String bild9;

    @DatabaseField
    public int region_id;

    @DatabaseField(columnName = "resort_id", foreign = true, foreignAutoRefresh = true)
    public Resort resort;

    /**
     * numIndex 1 with region_id 10 hashes to 31 * (31 + 1) + 10 = 1002, and every other field may
     * differ without changing the hash.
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
     * Objects with the same numIndex and region_id are equal even when names or addresses differ.
     * This matches hashCode, so hash-based collections treat them as one entry.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Unterkunft other = (Unterkunft) obj;
        if (numIndex != other.numIndex)
            return false;
        if (region_id != other.region_id)
            return false;
        return true;
    }
}
