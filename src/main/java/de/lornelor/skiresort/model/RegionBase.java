/*
 * Holds the shared region fields: an int id, which alone decides equality and hashing, two names,
 * and a lowercase search index. getName picks a name by the current app language, compareTo orders
 * regions by that name, and fillSearchIndex builds the index from both names. The class has no
 * DatabaseTable annotation of its own.
 */
package de.lornelor.skiresort.model;

import com.j256.ormlite.field.DatabaseField;

import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.providers.DataProvider;

public class RegionBase implements Comparable<RegionBase> {

    @DatabaseField(id = true)
    public int id;

    @DatabaseField
    public String name;

    @DatabaseField
    public String name_en;

    @DatabaseField
    public String searchIndex;

    /**
     * Returns name_en only when LanguageHelper reports English and name_en is set; otherwise it
     * returns name, which may itself be null.
     */
    public String getName() {

        if (LanguageHelper.language == LanguageHelper.Language.ENGLISH
                && name_en != null)
            return name_en;

        return name;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RegionBase other = (RegionBase) obj;
        if (id != other.id)
            return false;
        return true;
    }

    /**
     * Regions with the same name compare as 0 even when their ids differ, so ordering is not
     * consistent with equals. Regions without a name come last.
     */
    @Override
    public int compareTo(RegionBase another) {
        String mine = this.getName(), theirs = another.getName();
        // This branch is reached only when at least one name is null; two null names compare as 0.
        if (mine == null || theirs == null)
            return mine == theirs ? 0 : (mine == null ? 1 : -1);
        // String ordering is case-sensitive, so "Zell" sorts before "arosa" because uppercase
        // letters have lower char values.
        return mine.compareTo(theirs);
    }

    public void fillSearchIndex() {

        // The index is the cleaned lowercase name, then "#" and the cleaned lowercase name_en.
        // With only name_en set it starts with "#", and with neither set it is the empty string.
        StringBuffer index = new StringBuffer();

        if (name != null)
            index.append(DataProvider.cleanQuery(name.toLowerCase(), false));

        if (name_en != null)
            index.append("#").append(DataProvider.cleanQuery(name_en.toLowerCase(), false));

        searchIndex = index.toString();
    }
}
