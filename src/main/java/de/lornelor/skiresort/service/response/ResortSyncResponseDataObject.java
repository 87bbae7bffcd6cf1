/*
 * Holds a list of Resort objects in regions, plus two extra values, resortsFetched and
 * wasSmallSync, which are private and reached only through their getters and setters. Nothing here
 * computes them; callers fill them in.
 */
package de.lornelor.skiresort.service.response;

import de.lornelor.skiresort.model.Resort;

import java.util.List;

public class ResortSyncResponseDataObject {

    public List<Resort> regions;

    /**
     * Starts at 0 and wasSmallSync at false until a setter is called.
     */
    private int resortsFetched;
    private boolean wasSmallSync;

    public List<Resort> getRegions() {
        return regions;
    }

    public void setRegions(List<Resort> regions) {
        this.regions = regions;
    }

    public int getResortsFetched() {
        return resortsFetched;
    }

    public void setResortsFetched(int resortsFetched) {
        this.resortsFetched = resortsFetched;
    }

    public boolean isWasSmallSync() {
       return wasSmallSync;
    }

    public void setWasSmallSync(boolean wasSmallSync) {
        this.wasSmallSync = wasSmallSync;
    }
}
