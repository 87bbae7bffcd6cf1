/*
 * Holds no fields, so the sponsor request carries no data.
 */
package de.lornelor.skiresort.service.request;

public class UpdateSponsorRequestDataObject {
    //nothing necessary to send here
}
