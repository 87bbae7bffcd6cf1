/*
 * Has no fields; a request built from it sends no data.
 */
package de.lornelor.skiresort.service.request;

public class GetWPCustomersServiceRequestDataObject {
    //nothing necessary to send here
}
