/*
 * Holds a favourite region as a list type number plus German and English breadcrumb strings, with
 * equals and hashCode built from those same three fields so equal instances produce equal hash
 * codes.
 */
package de.lornelor.skiresort.model.trans;

/**
 * Simple transfer data class for a favourite region.
 */
public class RegionFavourite {

    public int listType;
    public String breadcrumb_de;
    public String breadcrumb_en;

    public RegionFavourite() {}

    @Override
    public int hashCode() {
        // Fields are folded in the order breadcrumb_de, breadcrumb_en, listType; with both strings
        // null and listType 2 the result is ((1*31)*31)*31 + 2 = 29793.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((breadcrumb_de == null) ? 0 : breadcrumb_de.hashCode());
        result = prime * result
                + ((breadcrumb_en == null) ? 0 : breadcrumb_en.hashCode());
        result = prime * result + listType;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        } else {
            RegionFavourite other = (RegionFavourite) obj;
            if (breadcrumb_de == null) {
                if (other.breadcrumb_de != null) {
                    return false;
                }
            } else if (!breadcrumb_de.equals(other.breadcrumb_de)) {
                return false;
            }
            if (breadcrumb_en == null) {
                if (other.breadcrumb_en != null) {
                    return false;
                }
            } else if (!breadcrumb_en.equals(other.breadcrumb_en)) {
                return false;
            }
            if (listType != other.listType) {
                return false;
            }
            return true;
        }
    }
}
