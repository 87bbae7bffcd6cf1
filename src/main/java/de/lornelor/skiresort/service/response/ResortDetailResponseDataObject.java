package de.lornelor.skiresort.service.response;

import de.lornelor.skiresort.model.Resort;

import java.util.List;

/**
 * The object containing the resort information
 */
public class ResortDetailResponseDataObject {

    /**
     * This is inline with the regions[ Array ] of the object response.
     */
    public List<Resort> regions;

    /**
     * The single resort; the accessors cover only this field, not the regions list.
     */
    public Resort resort;

    public Resort getResort() {
        return resort;
    }

    public void setResort(Resort resort) {
        this.resort = resort;
    }
}
