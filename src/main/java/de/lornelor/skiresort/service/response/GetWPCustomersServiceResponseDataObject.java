/*
 * Holds a list of WPCustomer entries, each with an image name, a region id and two Boolean flags.
 */
package de.lornelor.skiresort.service.response;

import java.util.List;

public class GetWPCustomersServiceResponseDataObject {
    public List<WPCustomer> wp_customers;

    public class WPCustomer {
        public String bild1;
        public int region_id;
        public Boolean wp;
        public Boolean wpp;
    }
}
