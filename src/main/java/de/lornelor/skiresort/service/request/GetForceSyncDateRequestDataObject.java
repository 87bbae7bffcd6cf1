/*
 * Holds no fields, so a request built from it carries no data.
 */
package de.lornelor.skiresort.service.request;

public class GetForceSyncDateRequestDataObject {
    //nothing necessary to send here
}
