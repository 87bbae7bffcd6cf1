/*
 * Decides which detail sections a resort has data for, builds image request URLs and season and
 * operation texts, and checks or loads cached pist plan images. The predicates look only at the
 * resort's fields. The text builders use `LanguageHelper` for localized resources and
 * `FormatHelper` for dates, so the current language must be set before they are called. The pist
 * plan methods read image files from the application cache directory, named after the last path
 * segment of the stored URL. They validate each file by first reading its bounds and then decoding
 * it, and some of them delete files that fail.
 */
package de.lornelor.skiresort.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.model.Unterkunft;
import de.lornelor.skiresort.model.Webcam;
import de.lornelor.skiresort.model.trans.ResortFavourite;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

public class ResortHelper {

    /**
     * A snow report counts as present whenever the open-state field is set, whatever its value.
     */
    public static boolean resortHasSnowReport(Resort resort) {
        return resort.region_offen != null;
    }

    public static boolean resortHasWeatherReport(Resort resort) {
        return resort.hatWetterdaten;
    }

    public static boolean resortHasTest(Resort resort) {
        // A strictly positive overall test score means a test exists; 0 or negative means none.
        return resort.test_ges > 0f;
    }

    public static boolean resortHasWebcam(Resort resort) {
        return resort.webcamsListe != null && resort.webcamsListe.size() > 0;
    }

    public static boolean resortHasLivestream(Resort resort) {
        return resort.livestreamsListe != null && resort.livestreamsListe.size() > 0;
    }

    /**
     * True if any one source of transport data exists. Null boxed values count as absent, and both
     * capacity and lift count must be strictly positive.
     */
    public static boolean resortHasTransportDetails(Resort resort) {
        return (resort.lifte_gesamt != null && resort.lifte_gesamt > 0)
                || (resort.heliskiing != null && resort.heliskiing == true)
                || (resort.catskiing != null && resort.catskiing == true)
                || (resort.lifte_kapazitaet > 0);
    }

    /**
     * True only when at least one text builder produces some text and at least one raw season or
     * operating-time field is set. Each builder is called twice, once for the null check and once
     * to append.
     */
    public static boolean resortHasSaisonDetails(Resort resort) {
        StringBuilder seasonText = new StringBuilder();
        if(ResortHelper.getSeasonStringForResort(resort) != null) {
            seasonText.append(ResortHelper.getSeasonStringForResort(resort));
        }
        if(ResortHelper.getGeneralSeasonString(resort) != null) {
            seasonText.append(ResortHelper.getGeneralSeasonString(resort));
        }
        if(ResortHelper.getDailyOperationString(resort) != null) {
            seasonText.append(ResortHelper.getDailyOperationString(resort));
        }
        // An empty concatenation means every builder returned null, so there is nothing to show
        // even if raw fields exist.
        return seasonText.toString().length() > 0
                && ((resort.saison_ganzjaehrig != null && resort.saison_ganzjaehrig)
                || (resort.saisonstart_detail != null && resort.saisonstart_detail.length() > 0)
                || (resort.saisonstart_monat != null && resort.saisonstart_monat.length() > 0)
                || (resort.saisonende_detail != null && resort.saisonende_detail.length() > 0)
                || (resort.saisonende_monat != null && resort.saisonende_monat.length() > 0)
                || (resort.betriebszeit_bis != null && resort.betriebszeit_bis.length() > 0)
                || (resort.betriebszeit_von != null && resort.betriebszeit_von.length() > 0)
                || (resort.datum_saisonende != null)
                || (resort.datum_saisonstart != null)
        );
    }

    /**
     * Example: with a video and images the title is the localized "videos / images"; with only
     * images it is just the localized "images". With neither, the method returns null rather than
     * an empty string.
     */
    public static String getTitleForMediaButton(Resort resort) {
        boolean hasVideo = (LanguageHelper.getVideoURL(resort) != null);
        boolean hasBilder = (resort.bild1 != null);
        String title = "";
        if (hasVideo) {
            title = title + LanguageHelper.getLocalizedString(R.string.videos);
        }
        if (hasBilder) {
            if (hasVideo) {
                title = title + " / ";
            }
            title = title + LanguageHelper.getLocalizedString(R.string.images);
        }
        // A video counts only if `getVideoURL` gives non-null for the current language, and images
        // count only if the first image field is set.
        if (title.length() <= 0) {
            title = null;
        }
        return title;
    }

    /**
     * Type 0 requests the pist plan at the given width for the resort's region.
     */
    public static String getPistenplanLinkForResort(Resort resort, int size) {
        return "http://api.example/v6/getImage.php?type=0&width="+size+"&region_id=" + resort.region_id;
    }

    /**
     * Type 1 requests the resort image at position `index`.
     */
    public static String getBildLinkForResort(Resort resort, int size, int index) {
        return "http://api.example/v6/getImage.php?type=1&width="+size+"&region_id=" + resort.region_id + "&index=" + index;
    }

    public static String getWebcamLinkForWebcam(Resort resort, Webcam webcam, int size) {
        // The reference comparison works because `getLocale` returns the `Locale.ENGLISH` constant
        // itself for English; every other case sends "de".
        return "http://api.example/v6/getWebcamImage.php?lang="+(LanguageHelper.getLocale() == Locale.ENGLISH ? "en" : "de")+"&webcam_id=" + webcam.uid + "&width="+size+"&region_id=" + resort.region_id;
    }

    /**
     * Accommodation images are addressed by the accommodation's own index, the image position and
     * the region.
     */
    public static String getUnterkunftImageLink(Unterkunft u, int size, int index) {
        return "http://api.example/v6/getUnterkunftImage.php?numIndex=" + u.numIndex + "&index="+index+"&width="+size+"&region_id=" + u.region_id;
    }

    /**
     * Requires both dates. With either one missing it returns null, so `resortHasSaisonDetails`
     * ignores it.
     */
    public static String getSeasonStringForResort(Resort resort) {
        return resort.datum_saisonende != null && resort.datum_saisonstart != null ?
                FormatHelper.formatDate(resort.datum_saisonstart) + " - " + FormatHelper.formatDate(resort.datum_saisonende) :
                null;
    }

    /**
     * A whole-year flag wins over the start and end details. Otherwise both detail codes must
     * parse to positive integers; if either is missing, null is returned.
     */
    public static String getGeneralSeasonString(Resort resort) {
        String seasonValueStr = null;
        if(resort.saison_ganzjaehrig != null && (resort.saison_ganzjaehrig)) {
            seasonValueStr = LanguageHelper.getLocalizedString(R.string.whole_year);
        } else if(resort.saisonende_detail != null && resort.saisonstart_detail != null
                && Integer.parseInt(resort.saisonende_detail) > 0
                && Integer.parseInt(resort.saisonstart_detail) > 0) {
            // There is a season start
            String startDetail = LanguageHelper.getLocalizedString("saison_detail_" + resort.saisonstart_detail);
            // Resource names are built by appending the raw codes. If a resource is missing,
            // `getLocalizedString(String)` returns the name itself rather than null.
            String endeDetail = LanguageHelper.getLocalizedString("saison_detail_" + resort.saisonende_detail);
            String startMonat = LanguageHelper.getLocalizedString("saison_monat_" + resort.saisonstart_monat);
            String endeMonat = LanguageHelper.getLocalizedString("saison_monat_" + resort.saisonende_monat);
            // detail "1" is shown without a month
            if("1".equals(resort.saisonstart_detail)) {
                // Example: start detail "2" with month "12" and end detail "1" gives "<detail 2
                // text> <month 12 text> - <detail 1 text>", because detail "1" drops its month.
                startMonat = "";
            }
            if("1".equals(resort.saisonende_detail)) {
                endeMonat = "";
            }
            // `trim` removes the trailing space left when the month was blanked.
            String start = (startDetail + " " + startMonat).trim();
            String ende = (endeDetail + " " + endeMonat).trim();
            seasonValueStr = start + " - " + ende;
        }
        return seasonValueStr;
    }

    /**
     * Requires both times; for example, "9:00" and "16:00" become "9:00 - 16:00" followed by the
     * localized o'clock word.
     */
    public static String getDailyOperationString(Resort resort) {
        return resort.betriebszeit_von != null && resort.betriebszeit_bis != null ?
                resort.betriebszeit_von + " - " + resort.betriebszeit_bis + " " + LanguageHelper.getLocalizedString(R.string.o_clock) :
                null;
    }

    /**
     * Extracts the file name from a pist plan URL.
     * @param pistplanFileURLStringWithFullURL full URL of the pist plan
     * @return the last path segment
     */
    public static String extractPistPlanFilename(String pistplanFileURLStringWithFullURL) {
        // Example: "a/b/plan.jpg" gives "plan.jpg". `split` drops trailing empty strings, so
        // "a/b/" gives "b".
        String[] segments = pistplanFileURLStringWithFullURL.split("/");
        return segments[segments.length-1];
    }

    /**
     * Checks a cached pist plan in two passes: a bounds-only read, then a heavily subsampled real
     * decode to catch corrupt data cheaply. Files that fail either pass are deleted. The flag is
     * set true only after a successful decode, else false. With no file name, the stored flag is
     * returned unchanged.
     */
    public static boolean getOfflinePistenplan(ResortFavourite r) {
        if(r.pistPlanFileName != null) {
            String filename = extractPistPlanFilename(r.pistPlanFileName);

            // check cache directory if exists
            if(new File(SkiresortApplication.getCacheDirectory() + "/" + filename).exists()) {
                // Reset first, so an exception or any failed check below leaves the flag false.
                r.pistenplanOk = false;
                try {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    // Reads only the dimensions without allocating pixels. A new stream is opened
                    // for each pass because the first pass consumes it.
                    o.inJustDecodeBounds = true;
                    try (FileInputStream in = new FileInputStream(SkiresortApplication.getCacheDirectory() + "/" + filename)) {
                        BitmapFactory.decodeStream(in, null, o);
                    }
                    // `BitmapFactory` sets the out dimensions to -1 when it cannot decode the
                    // header.
                    if(o.outHeight == -1 || o.outWidth == -1) {
                        // Dimensions could not be read
                        new File(SkiresortApplication.getCacheDirectory() + "/" + filename).delete();
                    } else {
                        // File is ok
                        // Now try to really load it to catch any errors
                        BitmapFactory.Options o2 = new BitmapFactory.Options();
                        // Decodes every 32nd pixel in each direction; for example, a 4096 x 4096
                        // plan becomes a 128 x 128 bitmap, so the check costs little memory.
                        o2.inSampleSize = 32; // less is more
                        Bitmap b2;
                        try (FileInputStream in = new FileInputStream(SkiresortApplication.getCacheDirectory() + "/" + filename)) {
                            b2 = BitmapFactory.decodeStream(in, null, o2);
                        }
                        if(b2 == null) {
                            // no image decoded
                            new File(SkiresortApplication.getCacheDirectory() + "/" + filename).delete();
                        } else {
                            // hooray its ok
                            r.pistenplanOk = true;
                        }
                    }
                } catch (IOException e) {
                    r.pistenplanOk = false;
                }
            } else {
                r.pistenplanOk = false;
            }
        }
        // Returns the stored flag, which this method changed only when a file name is present.
        return r.pistenplanOk;
    }

    /**
     * Fast lightweight. used by Favourites Activity to check offline for Garbage files
     * @param r the resort
     * @return false if a cached pist plan exists but can't be read
     */
    public static boolean getOfflinePistenplanIsOk(Resort r) {
        // Resorts without a pist plan count as ok. With one, a missing file, unreadable bounds, data
        // that does not decode or any exception gives false. Nothing is deleted here.
        boolean res = true;

        // This variant works on the database resort, so the stored file reference must be
        // decrypted before the name is extracted.
        if(r.pistenplan_datei != null) {
            // Its coming in database encrypted
            String pistenplan_datei = CryptoHelper.decrypt(r.pistenplan_datei);
            String filename = extractPistPlanFilename(pistenplan_datei);
            if(new File(SkiresortApplication.getCacheDirectory() + "/" + filename).exists()) {
                // not ok until it could be read
                res = false;
                try {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inJustDecodeBounds = true;
                    try (FileInputStream in = new FileInputStream(SkiresortApplication.getCacheDirectory() + "/" + filename)) {
                        BitmapFactory.decodeStream(in, null, o);
                    }
                    if(o.outHeight == -1 || o.outWidth == -1) {
                        // Dimensions could not be read
                        res = false;
                    } else {
                        // File is ok
                        // Now try to really load it to catch any errors
                        BitmapFactory.Options o2 = new BitmapFactory.Options();
                        o2.inSampleSize = 32; // less is more
                        try (FileInputStream in = new FileInputStream(SkiresortApplication.getCacheDirectory() + "/" + filename)) {
                            // The result depends only on whether the sampled decode produced a
                            // bitmap. The file stays in place either way.
                            res = BitmapFactory.decodeStream(in, null, o2) != null;
                        }
                    }
                } catch (Exception e) {
                    // This catches any exception, not just I/O failures, so any error during the
                    // checks reports the file as not ok.
                    res = false;
                }
            } else {
                res = false;
            }
        }

        return res;
    }

    /**
     * Returns the cached pist plan decoded at a reduced size, or null when there is no reference,
     * the file is missing, decoding fails or an I/O error occurs. A file that does not decode is
     * deleted.
     */
    public static Bitmap getOfflinePistenplan(Resort r) {
        Bitmap b = null;

        if(r.pistenplan_datei != null) {
            // Its coming in database encrypted
            String pistenplan_datei = CryptoHelper.decrypt(r.pistenplan_datei);
            String filename = extractPistPlanFilename(pistenplan_datei);
            if(!new File(SkiresortApplication.getCacheDirectory() + "/" + filename).exists()) {
                return null;
            }
            try {
                // Decode image size
                BitmapFactory.Options o = new BitmapFactory.Options();
                // The bounds pass supplies the dimensions that choose the sample size below.
                o.inJustDecodeBounds = true;
                try (FileInputStream in = new FileInputStream(SkiresortApplication.getCacheDirectory() + "/" + filename)) {
                    BitmapFactory.decodeStream(in, null, o);
                }

                // Find the correct scale value. It should be the power of 2.
                int width_tmp = o.outWidth, height_tmp = o.outHeight;
                // Halves while both halves would stay at least 640. Example: 3000 x 2000 gives
                // scale 2, because 750 x 500 would fall below 640. Unreadable bounds of -1 give 0
                // on halving, so the scale stays 1.
                int scale = 1;
                while(true) {
                    if(width_tmp / 2 < 640 || height_tmp / 2 < 640) {
                        break;
                    }
                    width_tmp /= 2;
                    height_tmp /= 2;
                    scale *= 2;
                }

                // Decode with inSampleSize
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                // The scale is always a power of two, starting at 1, so the decoder applies it
                // exactly.
                o2.inSampleSize = scale;
                try (FileInputStream in = new FileInputStream(SkiresortApplication.getCacheDirectory() + "/" + filename)) {
                    b = BitmapFactory.decodeStream(in, null, o2);
                }
                // A null bitmap here means the file exists but is not a decodable image, so it is
                // removed and the next call returns null early.
                if(b == null) {
                    // no image decoded
                    new File(SkiresortApplication.getCacheDirectory() + "/" + filename).delete();
                }
            } catch (IOException e) {
                // nothing
            }
        }

        return b;
    }

    /**
     * Fills §1 of the localized warning with a date and time. It prefers the resort's own update
     * time, then the stored time of the last small sync.
     */
    public static String getNoCurrentDataWarning(Resort r) {
        String warning = LanguageHelper.getLocalizedString(R.string.no_current_data_warning);
        // This built-in text is used only when neither the resort timestamp nor a parseable sync
        // entry exists.
        String date = "18-11-2015 15:15:00";
        if(r != null && r.zeitpunkt_aktualisierung != null) {
            date = FormatHelper.formatDateWithTime(r.zeitpunkt_aktualisierung);
        } else {
            // take timestamp from last small sync
            SharedPreferences prefs = SkiresortApplication.getAppContext().getSharedPreferences("skiresort_prefs", Context.MODE_PRIVATE);
            // Uses the same preferences file as `LanguageHelper`, under a separate key.
            String storedDate = prefs.getString("last_small_sync_v1_2", null);
            if(storedDate != null) {
                try {
                    // `Constants.formatter` must match the format the sync stored; a mismatch
                    // throws `ParseException` and keeps the fallback text.
                    Date lastSyncTimestamp = Constants.formatter.parse(storedDate);
                    if(lastSyncTimestamp != null) {
                        date = FormatHelper.formatDateWithTime(lastSyncTimestamp);
                    }
                } catch (ParseException e) {
                    // Whatever, take the fallback date
                }
            }
        }
        // Every occurrence of §1 in the template is replaced.
        warning = warning.replaceAll("§1", date);
        return warning;
    }
}
