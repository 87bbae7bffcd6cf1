/*
 * Maps one row of the Livestream table through ORMLite, with no id field. Its resort_id foreign
 * column loads the Resort automatically, and Resort's livestreamsListe collection queries that
 * column.
 */
package de.lornelor.skiresort.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Livestream")
public class Livestream {

    @DatabaseField
    public String key;

    @DatabaseField
    public int numIndex;

    @DatabaseField
    public String ort;

    @DatabaseField
    public String standort;

    @DatabaseField
    public String stream;

    @DatabaseField
    public String thumbnail;

    @DatabaseField
    public String bild_mobile;

    @DatabaseField
    public int hoehe;

    @DatabaseField
    public int region_id;

    @DatabaseField
    public int uid;

    @DatabaseField(columnName = "resort_id", foreign = true, foreignAutoRefresh = true)
    public Resort resort;
}
