package de.lornelor.skiresort.service.request;

/**
 * this is a dummy file
 *
 */
public class ResortSyncRequestDataObject {
	//nothing is necessary here
}
