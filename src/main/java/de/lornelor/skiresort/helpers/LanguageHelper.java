/*
 * Resolves the app's language once from shared preferences or the device locale, then returns
 * text, images and links for German or English. `initLocale` or `setLanguage(String)` sets the
 * static `language` field, changes the default `Locale` and the app resources, and rebuilds the
 * formatter and the sort language. Every getter then reads `language` at call time, so these calls
 * must come first for the getters to answer in the chosen language. Most database texts arrive
 * encrypted and pass through `CryptoHelper.decrypt`. Many getters fall back to the German value
 * and trim the result.
 */
package de.lornelor.skiresort.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.model.Einstiegspunkt;
import de.lornelor.skiresort.model.Livestream;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.model.Unterkunft;
import de.lornelor.skiresort.model.Webcam;
import de.lornelor.skiresort.view.hierarchical.HierarchicalAreaSearchDetailActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageHelper {

    /**
     * Shared by every getter in this class and by ResortHelper through them. It stays GERMAN until
     * `setLanguage` runs, and it is never null once set, because each branch there assigns a
     * value.
     */
    public static Language language = Language.GERMAN;

    /**
     * Reads the stored language code and applies it. On first launch no code is stored, so the
     * device language is stored and reused on later launches even if the device setting changes.
     */
    public static void initLocale() {
        SharedPreferences prefs = SkiresortApplication.getAppContext().getSharedPreferences("skiresort_prefs", Context.MODE_PRIVATE);
        String lang = prefs.getString("USER_LANGUAGE", null);
        // A missing key gives null rather than an exception, because the default passed to
        // `getString` is null.
        if(lang == null) {
            lang = Locale.getDefault().getLanguage();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("USER_LANGUAGE", lang);
            // `commit` writes synchronously, so the value is on disk before `setLanguage`
            // reconfigures resources.
            editor.commit();
        }
        setLanguage(lang);
    }

    /**
     * Only the `language` enum collapses unknown codes to ENGLISH. The default `Locale` and the
     * resource configuration get the raw code. For example, "fr" yields `language` ENGLISH while
     * the resources are configured for "fr". A null argument throws at the first `equals`.
     */
    public static void setLanguage(String locale) {
        if(locale.equals(Locale.GERMAN.getLanguage())) {
            language = Language.GERMAN;
        } else if(locale.equals(Locale.ENGLISH.getLanguage())) {
            language = Language.ENGLISH;
        } else {
            // default all to English
            language = Language.ENGLISH;
        }

        // The locale is built from the language code alone, with no country part.
        Locale loc = new Locale(locale);
        Locale.setDefault(loc);
        Configuration config = new Configuration();
        config.locale = loc;
        SkiresortApplication.getAppContext().getResources().updateConfiguration(config, SkiresortApplication.getAppContext().getResources().getDisplayMetrics());

        // These two re-initialisations run after the default locale and the resources change, so
        // anything they read from the locale reflects the new value.
        FormatHelper.reinitFormatter();

        HierarchicalAreaSearchDetailActivity.initSortLanguage();
    }

    /**
     * Re-reads the stored preference rather than taking an argument.
     */
    public static void setLanguage() {
        initLocale();
    }

    /**
     * Region names come through the generic decrypting lookup, so they get the German fallback and
     * trimming.
     */
    public static String getRegionName(Resort r) {
        return getLocalizedString(r.region_name, r.region_name_en);
    }

    /**
     * Picks the stored package name for the language, then decrypts it. If decryption yields null,
     * the localized region name is used instead. The result is trimmed unless both lookups gave
     * null.
     */
    public static String getWinerPackageName(Resort r) {
        String result;
        switch(language) {
            case ENGLISH:
                result = r.wp_en;
                break;
            case GERMAN:
                result = r.wp_dt;
                break;
            default:
                result = r.wp_dt;
                break;
        }
        // stored encrypted
        result = CryptoHelper.decrypt(result);
        // take as fallback region name
        if(result == null) {
            // `getRegionName` applies its own language choice and German fallback, so this value
            // is already decrypted and trimmed.
            result = getRegionName(r);
        }
        // no spaces pls
        if(result != null) {
            result = result.trim();
        }
        return result;
    }

    /**
     * Use this only for small strings like date format and similar, never for long texts etc.
     * @param dt German result
     * @param en English result
     * @return the value for the current language, the German one as fallback
     */
    public static String getLocalizedFormat(String dt, String en) {
        // Example: with ENGLISH and `en` null, the German `dt` is returned unchanged.
        String result;
        switch(language) {
            case ENGLISH:
                result = en;
                break;
            case GERMAN:
                result = dt;
                break;
            default:
                result = dt;
                break;
        }
        // fall back to German
        if(result == null) {
            result = dt;
        }
        // don't decrypt or trim, the above values are expected to be plain
        // return with spaces pls
        return result;
    }

    /**
     * Use with Strings in DB
     * @param dt German result
     * @param en English result
     * @return the decrypted and trimmed value for the current language, the German one as fallback
     */
    public static String getLocalizedString(String dt, String en) {
        // Used for encrypted database strings. For example, with ENGLISH, if decrypting `en` gives
        // null, then `dt` is decrypted and trimmed. Null is returned only when both decrypt to
        // null.
        String result;
        switch(language) {
            case ENGLISH:
                result = CryptoHelper.decrypt(en);
                break;
            case GERMAN:
                result = CryptoHelper.decrypt(dt);
                break;
            default:
                result = CryptoHelper.decrypt(dt);
                break;
        }
        // fall back to German
        if(result == null) {
            result = CryptoHelper.decrypt(dt);
        }
        // no spaces pls
        if(result != null) {
            result = result.trim();
        }
        return result;
    }

    /**
     * Unlike `getLocalizedString`, the values are used as stored, with no decryption. A null
     * English text is not replaced by the German one, so ENGLISH can return null here.
     */
    public static String getKurzbeschreibung(Resort r) {
        String result;
        switch(language) {
            case ENGLISH:
                result = r.kurzbeschreibung_sg_en;
                break;
            case GERMAN:
                result = r.kurzbeschreibung_sg;
                break;
            default:
                result = r.kurzbeschreibung_sg;
                break;
        }
        // no spaces pls
        if(result != null) {
            result = result.trim();
        }
        return result;
    }

    public static String getLocations(Resort r) {
        return getLocalizedString(r.orte_de, r.orte_en);
    }

    /**
     * Builds up to three decrypted, trimmed entries, ordered level 1 to 3. A null resort gives an
     * empty list rather than null.
     */
    public static List<String> getBreadcrumbs(Resort r) {
        List<String> result = new ArrayList<>();
        if(r != null) {
            String breadcrumb = r.breadcrumb1;
            // For each level, the English value is used only when it is non-null; otherwise the
            // German one is used.
            if(language == Language.ENGLISH && r.breadcrumb1_en != null) {
                breadcrumb = r.breadcrumb1_en;
            }
            if(breadcrumb != null) {
                // Levels with no value at all are skipped, so the list can have fewer than three
                // entries and the indices do not match the level numbers.
                result.add(CryptoHelper.decrypt(breadcrumb).trim());
            }

            breadcrumb = r.breadcrumb2;
            if(language == Language.ENGLISH && r.breadcrumb2_en != null) {
                breadcrumb = r.breadcrumb2_en;
            }
            if(breadcrumb != null) {
                result.add(CryptoHelper.decrypt(breadcrumb).trim());
            }

            breadcrumb = r.breadcrumb3;
            if(language == Language.ENGLISH && r.breadcrumb3_en != null) {
                breadcrumb = r.breadcrumb3_en;
            }
            if(breadcrumb != null) {
                result.add(CryptoHelper.decrypt(breadcrumb).trim());
            }
        }
        return result;
    }

    /**
     * Same scheme as `getKurzbeschreibung`: no decryption and no German fallback, so a null
     * English note stays null.
     */
    public static String getNotes(Resort r) {
        String result;
        switch(language) {
            case ENGLISH:
                result = r.notes_engl;
                break;
            case GERMAN:
                result = r.notes;
                break;
            default:
                result = r.notes;
                break;
        }
        // no spaces pls
        if(result != null) {
            result = result.trim();
        }
        return result;
    }

    /**
     * Returns the stored video id with no decryption or trimming. English falls back to the German
     * id when the English one is null.
     */
    public static String getVideoURL(Resort r) {
        String result;
        switch(language) {
            case ENGLISH:
                result = r.video_youtube_id_engl;
                break;
            case GERMAN:
                result = r.video_youtube_id_dt;
                break;
            default:
                result = r.video_youtube_id_dt;
                break;
        }
        // fall back to German
        if(result == null) {
            result = r.video_youtube_id_dt;
        }
        return result;
    }

    /**
     * Resolves through the application context, so the result follows the configuration set by
     * `setLanguage`.
     */
    public static String getLocalizedString(int ressourceId) {
        return SkiresortApplication.getAppContext().getString(ressourceId);
    }

    /**
     * Reads a static int constant by name through reflection on class `c`. The `context` argument
     * is not used. Any failure, such as an unknown name, prints the stack trace and returns 0,
     * which callers treat as "not found".
     */
    public static int getResId(String variableName, Context context, Class<?> c) {
        int id = 0;
        try {
            Field idField = c.getDeclaredField(variableName);
            id = idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    public static String getLocalizedString(String stringId) {
        // Normalises a free-form key into a resource name. For example, "Whole Year/Day" becomes
        // "whole_year_day".
        String resourceName = stringId.replaceAll("/", "_");
        resourceName = resourceName.replaceAll(" ", "_");
        resourceName = resourceName.toLowerCase();

        // Looks the name up among the generated string resource ids.
        int id = getResId(resourceName, SkiresortApplication.getAppContext(), R.string.class);
        if(id != 0) {
            return getLocalizedString(id);
        }
        // When no resource exists, the normalised name itself is returned, not the original
        // argument, so callers always get a non-null string.
        return resourceName;
    }

    /**
     * GERMAN maps to `Locale.GERMANY`, which carries a country part, while ENGLISH maps to the
     * language-only `Locale.ENGLISH`. The constants are returned as is, so callers can compare
     * them by reference.
     */
    public static Locale getLocale() {
        Locale loc;
        switch(language) {
            case ENGLISH:
                loc = Locale.ENGLISH;
                break;
            case GERMAN:
            default:
                loc = Locale.GERMANY;
                break;
        }
        return loc;
    }
    
    /**
     * Same pattern as `getLocalizedString(String, String)`: the decrypted name for the language, a
     * decrypted German fallback, then trimming.
     */
    public static String getEinstiegspunktName(Einstiegspunkt e) {
        String result;
        switch (language) {
            case ENGLISH:
                result = CryptoHelper.decrypt(e.name_en);
                break;
            case GERMAN:
                result = CryptoHelper.decrypt(e.name_dt);
                break;
            default:
                result = CryptoHelper.decrypt(e.name_dt);
                break;
        }
        // fall back to German
        if (result == null) {
            result = CryptoHelper.decrypt(e.name_dt);
        }
        // no spaces pls
        if(result != null) {
            result = result.trim();
        }
        return result;
    }

    /**
     * Only one location field exists, so every language decrypts and trims the same value.
     */
    public static String getEinstiegspunktOrt(Einstiegspunkt e) {
        String result;
        switch (language) {
            case ENGLISH:
                result = CryptoHelper.decrypt(e.ort);
                break;
            case GERMAN:
                result = CryptoHelper.decrypt(e.ort);
                break;
            default:
                result = CryptoHelper.decrypt(e.ort);
                break;
        }
        if (result == null) {
            result = CryptoHelper.decrypt(e.ort);
        }
        // no spaces pls
        if(result != null) {
            result = result.trim();
        }
        return result;
    }

    /**
     * Decrypted ski area name for the language, with a German fallback on null, then trimmed.
     */
    public static String getSkigebietsName(Einstiegspunkt e) {
        String result;
        switch (language) {
            case ENGLISH:
                result = CryptoHelper.decrypt(e.skigebiet_en);
                break;
            case GERMAN:
                result = CryptoHelper.decrypt(e.skigebiet_dt);
                break;
            default:
                result = CryptoHelper.decrypt(e.skigebiet_dt);
                break;
        }
        // fall back to German
        if (result == null) {
            result = CryptoHelper.decrypt(e.skigebiet_dt);
        }
        // no spaces pls
        if(result != null) {
            result = result.trim();
        }
        return result;
    }

    /**
     * Decrypted accommodation name, with a German fallback when the English one decrypts to null.
     */
    public static String getUnterkunftText(Unterkunft u) {
        String result;
        switch (language) {
            case ENGLISH:
                result = CryptoHelper.decrypt(u.name_en);
                break;
            case GERMAN:
                result = CryptoHelper.decrypt(u.name_de);
                break;
            default:
                result = CryptoHelper.decrypt(u.name_de);
                break;
        }
        // fall back to German
        if (result == null) {
            result = CryptoHelper.decrypt(u.name_de);
        }
        // no spaces pls
        if(result != null) {
            result = result.trim();
        }
        return result;
    }

    /**
     * There is no German fallback here. A missing teaser becomes "", so this method never returns
     * null.
     */
    public static String getUnterkunftTeaserText(Unterkunft u) {
        String result;
        switch (language) {
            case ENGLISH:
                result = CryptoHelper.decrypt(u.teaser_en);
                break;
            case GERMAN:
                result = CryptoHelper.decrypt(u.teaser_de);
                break;
            default:
                result = CryptoHelper.decrypt(u.teaser_de);
                break;
        }
        // fall back to an empty text
        if (result == null) {
            // Because of this assignment, the null check below always passes for this method.
            result = "";
        }
        // no spaces pls
        if(result != null) {
            result = result.trim();
        }
        return result;
    }

    /**
     * Besides null, a blank text and the literal error marker also trigger the German fallback.
     * The marker is compared before trimming, so it only matches exactly.
     */
    public static String getWebcamText(Webcam w) {
        String result;
        switch (language) {
            case ENGLISH:
                result = CryptoHelper.decrypt(w.en);
                break;
            case GERMAN:
                result = CryptoHelper.decrypt(w.dt);
                break;
            default:
                result = CryptoHelper.decrypt(w.dt);
                break;
        }
        // fall back to German
        if (result == null || "".equals(result.trim()) || "< E R R O R >".equals(result)) {
            // The German text is used even if it is blank itself. It is trimmed below when
            // non-null.
            result = CryptoHelper.decrypt(w.dt);
        }
        // no spaces pls
        if(result != null) {
            result = result.trim();
        }
        return result;
    }

    /**
     * Picks a per-language offline placeholder image from the drawable resources.
     */
    public static Drawable getWebcamOfflineImage() {
        Drawable result;
        switch (language) {
            case ENGLISH:
                result = SkiresortApplication.getAppContext().getResources().getDrawable(R.drawable.offline_en);
                break;
            case GERMAN:
                result = SkiresortApplication.getAppContext().getResources().getDrawable(R.drawable.offline_de);
                break;
            default:
                result = SkiresortApplication.getAppContext().getResources().getDrawable(R.drawable.offline_de);
                break;
        }
        return result;
    }

    /**
     * Fills the localized template's placeholders §1, §2 and §3 with the decrypted, trimmed
     * location, the place and the formatted height, in that order.
     */
    public static String getLiveStreamDescription(Livestream ls) {
        String result = getLocalizedString(R.string.livestream_desc);
        // `replaceAll` treats its first argument as a regular expression; "§1" has no special
        // characters, so it matches literally.
        result = result.replaceAll("§1", CryptoHelper.decrypt(ls.standort).trim());
        result = result.replaceAll("§2", CryptoHelper.decrypt(ls.ort).trim());
        result = result.replaceAll("§3", FormatHelper.formatNumber(ls.hoehe, 0, 0));
        return result;
    }

    /**
     * The two languages read two different stored link fields. Both are decrypted, with no
     * fallback and no trimming.
     */
    public static String getSkiresortLink(Resort resort) {
        String result;
        switch (language) {
            case ENGLISH:
                result = CryptoHelper.decrypt(resort.link_skiresortinfo);
                break;
            case GERMAN:
                result = CryptoHelper.decrypt(resort.link_skiresortde);
                break;
            default:
                result = CryptoHelper.decrypt(resort.link_skiresortde);
                break;
        }
        return result;
    }

    /**
     * Returns a bundled asset page per language. The default branch chooses English, unlike the
     * other getters, which default to German.
     */
    public static String getImpressumLink() {
        String result;
        switch (language) {
            case ENGLISH:
                result = "file:///android_asset/impressum_en.html";
                break;
            case GERMAN:
                result = "file:///android_asset/impressum_de.html";
                break;
            default:
                result = "file:///android_asset/impressum_en.html";
                break;
        }
        return result;
    }

    /**
     * Only these two values exist. Every switch in this class branches on them.
     */
    public static enum Language {
        GERMAN, ENGLISH
    }
}
