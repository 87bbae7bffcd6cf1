/*
 * Loads the details of one resort region; the URL carries the region id and optionally usage data,
 * and the task posts the request object. readJson either turns the server's no-region reply into a
 * failure status with a localized deleted message, or parses the details and caches the search
 * text when exactly one resort comes back. As its own generic callback, the service forwards the
 * data or an error message to its ResortDetailServiceCallback and then drops that reference.
 */
package de.lornelor.skiresort.service;

import android.os.Build;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.providers.DataProvider;
import de.lornelor.skiresort.service.request.ResortDetailRequestDataObject;
import de.lornelor.skiresort.service.response.ResortDetailResponseDataObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ResortDetailService extends GenericJsonService<ResortDetailRequestDataObject, ResortDetailResponseDataObject> implements GenericJsonServiceCallback<ResortDetailResponseDataObject> {

    @SuppressWarnings("unused")
    private static final String TAG = "ResortService";

    private ResortDetailServiceCallback resortServiceCallback;

    /**
     * Shorthand that always sends usage data.
     */
    public ResortDetailService(String id, ResortDetailRequestDataObject pRequestDataObject, ResortDetailServiceCallback rsCallback, int regionId) {
        this(id, pRequestDataObject, rsCallback, regionId, true);
    }

    public ResortDetailService(String id, ResortDetailRequestDataObject pRequestDataObject, ResortDetailServiceCallback rsCallback, int regionId, boolean writeUsageData) {
        // Query values are read from app state when the service is built. For example, region 42
        // without usage data gives the endpoint plus ?region_id=42. With usage data, the tab, the
        // search and list type ordinals, the URL-encoded device model, the OS release, de or en,
        // and the app version follow.
        super(id, BASE_URL + "/getDetails.php5?region_id=" + regionId + (writeUsageData ? "&tab=" + SkiresortApplication.currentTabItem + "&searchtype=" + SkiresortApplication.searchtype.ordinal() + "&listtype=" + SkiresortApplication.listtype.ordinal() + "&device=" + URLEncoder.encode(Build.MODEL) + "&osversion=" + Build.VERSION.RELEASE + "&language=" + (LanguageHelper.language == LanguageHelper.Language.GERMAN ? "de" : "en") + "&appVersion=" + SkiresortApplication.getVersion() : ""), pRequestDataObject);
        this.resortServiceCallback = rsCallback;
        this.callback = this;
    }

    @Override
    BaseResponse<ResortDetailResponseDataObject> readJson(InputStream is) throws IOException {

        InputStreamReader reader = new InputStreamReader(is, "UTF-8");
        StringBuilder builder = new StringBuilder();
        int bt;
        while ( (bt = reader.read()) != -1) {
            builder.append((char) bt);
        }
        reader.close();

        BaseResponse<ResortDetailResponseDataObject> resp = new BaseResponse<ResortDetailResponseDataObject>();
        // Matches only this exact body after trimming; any other error text goes to Gson.
        if ("{\"error\":\"No region found!\"}".equals(builder.toString().trim())) {
            Status s = new Status();
            List<String> errors = new ArrayList<String>();
            errors.add(LanguageHelper.getLocalizedString(R.string.msg_resort_deleted));
            // A nonzero status code makes the task report failure, and the failure hook then shows
            // this error, the resort deleted message.
            s.statusCode = 9;
            s.setErrors(errors);

            resp.setStatus(s);
        } else {
            ResortDetailResponseDataObject data = getGson().fromJson(builder.toString(), ResortDetailResponseDataObject.class);

            // Fill cache only when exactly one resort was returned.
            List<Resort> regions = data.regions;
            // With zero or several resorts the resort stays unset and the cache is left untouched.
            if (regions != null && regions.size() == 1) {
                Resort resort = regions.get(0);
                data.setResort(resort);
                
                // cache info from search result
                DataProvider.getInstance().setCacheEntryForResort(resort.region_id, resort.searchFullText);
            }
            resp.setData(data);
        }

        return resp;
    }

    @Override
    public void jsonServiceEndedWithSuccess(String id, BaseResponse<ResortDetailResponseDataObject> response) {
        this.resortServiceCallback.resortDetailServiceEnded(id, response.getData());
        // Drops the reference to the caller after the result is delivered.
        this.resortServiceCallback = null;
    }

    @Override
    public void jsonServiceEndedWithFailure(String id, BaseResponse<ResortDetailResponseDataObject> response) {
        String msg = SkiresortApplication.getAppContext().getResources().getText(R.string.general_service_error).toString();
        // Checks the status too, since a successful parse sets none and an exception leaves the
        // response null.
        if (response != null && response.getStatus() != null) {
            Status s = response.getStatus();
            if (s.getErrors() != null && s.getErrors().size() > 0) {
                msg = s.getErrors().get(0);
            }
        }
        
        this.resortServiceCallback.resortDetailServiceFailed(id, msg);
        this.resortServiceCallback = null;
    }

    public interface ResortDetailServiceCallback {
        void resortDetailServiceEnded(String id, ResortDetailResponseDataObject data);
        void resortDetailServiceFailed(String id, String message);
    }
}
