/*
 * Carries one Date value, forceSyncDate, as a public field with no accessors or logic.
 */
package de.lornelor.skiresort.service.response;

import java.util.Date;

public class GetForceSyncDateResponseDataObject {
    public Date forceSyncDate;
}
