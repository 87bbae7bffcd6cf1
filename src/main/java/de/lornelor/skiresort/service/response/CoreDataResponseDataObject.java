/*
 * Holds the list of Kontinent objects from a core-data response, reachable through the public
 * field or through the getter and setter.
 */
package de.lornelor.skiresort.service.response;

import de.lornelor.skiresort.model.Kontinent;

import java.util.List;

public class CoreDataResponseDataObject {

    public List<Kontinent> continents;

    public List<Kontinent> getContinents() {
        return continents;
    }

    public void setContinents(List<Kontinent> continents) {
        this.continents = continents;
    }
}
