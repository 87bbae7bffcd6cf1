/*
 * Maps one row of the Event table through ORMLite. No field is marked as id, so rows have no
 * ORMLite primary key, and the resort_id column links each row to a Resort that is loaded along
 * with it.
 */
package de.lornelor.skiresort.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "Event")
public class Event {

    @DatabaseField
    public String key;

    @DatabaseField
    public int numIndex;

    @DatabaseField
    public String event_name;

    @DatabaseField
    public String event_ort;

    @DatabaseField
    public String event_beschreibung;

    /**
     * Start and end are Date columns, while the times of day are kept as separate strings.
     */
    @DatabaseField
    public Date event_datum_von;

    @DatabaseField
    public Date event_datum_bis;

    @DatabaseField
    public String event_uhrzeit_von;

    @DatabaseField
    public String event_uhrzeit_bis;

    @DatabaseField
    public String event_link;

    @DatabaseField
    public int region_id;

    @DatabaseField(columnName = "resort_id", foreign = true, foreignAutoRefresh = true)
    public Resort resort;
}
