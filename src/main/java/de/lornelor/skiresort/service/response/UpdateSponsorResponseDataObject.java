/*
 * Holds a numeric active value, a Date timestamp and a list of FileData entries, each with a
 * filename, type and hash string.
 */
package de.lornelor.skiresort.service.response;

import java.util.Date;
import java.util.List;

public class UpdateSponsorResponseDataObject {

    public int active;
    public Date timestamp;
    public List<FileData> files;

    public class FileData {
        public String filename;
        public String type;
        public String hash;
    }

}
