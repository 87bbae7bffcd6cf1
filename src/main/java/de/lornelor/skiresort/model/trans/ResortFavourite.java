/*
 * Carries one favourite resort between layers, with no database mapping of its own.
 */
package de.lornelor.skiresort.model.trans;

import java.util.List;

/**
 * Simple transfer data class for a favourite resort. Equality and hashing use region_id only.
 */
public class ResortFavourite {

    public int region_id;
    public String name;
    public Boolean region_offen;
    public List<String> bcTexts;
    public String locations;
    /** The decrypted full URL of the piste plan. */
    public String pistPlanFileName;
    public boolean pistenplanOk;

    public ResortFavourite() {}

    @Override
    public int hashCode() {
        // Returning the id itself keeps hashCode consistent with equals, since equal ids give
        // equal hashes.
        return region_id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return region_id == ((ResortFavourite) obj).region_id;
    }
}
