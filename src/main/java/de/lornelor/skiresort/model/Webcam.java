/*
 * Maps one row of the Webcam table through ORMLite. It has no id field and no equals or hashCode,
 * so instances compare by reference, and its resort_id foreign column loads the owning Resort
 * automatically.
 */
package de.lornelor.skiresort.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Webcam")
public class Webcam {

    @DatabaseField
    public String key;

    @DatabaseField
    public int numIndex;

    @DatabaseField
    public String dt;

    @DatabaseField
    public String en;

    @DatabaseField
    public String url;

    @DatabaseField
    public Boolean verf;

    @DatabaseField
    public int region_id;

    @DatabaseField
    public int uid;

    @DatabaseField(columnName = "resort_id", foreign = true, foreignAutoRefresh = true)
    public Resort resort;
}
