/*
 * Maps one row of the Wetter table through ORMLite: a date plus many int columns, linked to a
 * Resort through resort_id and read back by Resort's wetterdatenListe. It has no id field and no
 * equals or hashCode, so instances compare by reference.
 */
package de.lornelor.skiresort.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "Wetter")
public class Wetter {

    @DatabaseField
    public Date datum;

    /**
     * Every column from here up to key is a primitive int, so none can hold null or a fractional
     * value.
     */
    @DatabaseField
    public int schn_gr_min;

    @DatabaseField
    public int schn_gr_max;

    @DatabaseField
    public int tmin_b;

    @DatabaseField
    public int tmax_b;

    @DatabaseField
    public int tmin_t;

    @DatabaseField
    public int tmax_t;

    @DatabaseField
    public int schn_t;

    @DatabaseField
    public int schn_b;

    @DatabaseField
    public int windg_t;

    @DatabaseField
    public int windg_b;

    @DatabaseField
    public int boeen_t;

    @DatabaseField
    public int boeen_b;

    @DatabaseField
    public int id_w_morgens_t;

    @DatabaseField
    public int id_w_morgens_b;

    @DatabaseField
    public int id_w_mittags_t;

    @DatabaseField
    public int id_w_mittags_b;

    @DatabaseField
    public int id_w_abends_t;

    @DatabaseField
    public int id_w_abends_b;

    @DatabaseField
    public int id_w_tag_t;

    @DatabaseField
    public int id_w_tag_b;

    /**
     * The field is named key but maps to the column wKey, so raw queries and query builders must
     * use wKey.
     */
    @DatabaseField(columnName = "wKey")
    public String key;

    @DatabaseField
    public int numIndex;

    @DatabaseField
    public int region_id;

    @DatabaseField(columnName = "resort_id", foreign = true, foreignAutoRefresh = true)
    public Resort resort;

}
