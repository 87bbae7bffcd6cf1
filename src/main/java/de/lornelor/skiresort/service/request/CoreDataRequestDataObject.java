package de.lornelor.skiresort.service.request;

/**
 * this is a dummy file
 *
 */
public class CoreDataRequestDataObject {
}
