/*
 * Downloads the resort list as a JSON array and decodes it one resort object at a time while
 * reading, rather than buffering the whole body. readJson splits the character stream into
 * top-level objects by counting braces and decodes each one with the shared Gson. It reports the
 * growing list to a ResortSyncServiceCallback at the interval that callback asks for. The final
 * list, its count and the small-sync flag go into the response, and the success and failure hooks
 * pass the outcome to the same callback.
 */
package de.lornelor.skiresort.service;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.helpers.Constants;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.service.request.ResortSyncRequestDataObject;
import de.lornelor.skiresort.service.response.ResortSyncResponseDataObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ResortSyncService extends GenericJsonService<ResortSyncRequestDataObject,ResortSyncResponseDataObject> implements GenericJsonServiceCallback<ResortSyncResponseDataObject> {
    @SuppressWarnings("unused")
    private static final String TAG = "ResortService";

	private ResortSyncServiceCallback resortServiceCallback;
    private boolean smallSync = false;
	
	public ResortSyncService(String id, ResortSyncRequestDataObject pRequestDataObject, ResortSyncServiceCallback rsCallback,boolean smallSyncFlag) {
		// A small sync adds crucialDataOnly=true to the query string; otherwise the full list is
		// requested.
		super(id, "http://service.example/v6"+ "/getListOnly.php5" + (smallSyncFlag?"?crucialDataOnly=true":"") , pRequestDataObject);
		resortServiceCallback = rsCallback;
        smallSync = smallSyncFlag;
        // Registers this object as the base class callback, so completion reaches the two methods
        // below, which forward to resortServiceCallback.
        callback = this;
	}

    @Override
    BaseResponse<ResortSyncResponseDataObject> readJson(InputStream is)
            throws IOException {
        InputStreamReader r = null;
        File f = null;
        // When the flag is set, the body is first copied to sync.json in the cache directory and
        // the network stream is closed. Parsing then reads from that file, which is removed at the
        // end.
        if (Constants.CREATE_NEW_DATABASE) {
            String filename = SkiresortApplication.getCacheDirectory() + "/sync.json";
            f = new File(filename);
            if (f.exists()) {
                f.delete();
            }
            FileOutputStream fout = new FileOutputStream(f);
            byte buffer[] = new byte[1024];
            int len1 = 0;
            while ((len1 = is.read(buffer)) > 0) {
               fout.write(buffer, 0, len1);
            }
            fout.close();
            is.close();
            r = new InputStreamReader( new FileInputStream(f),  "UTF-8" );
        } else {
            r = new InputStreamReader( is,  "UTF-8" );
        }

        StringBuilder sb = new StringBuilder();
        StringBuilder last_1024 = new StringBuilder();

        int objs = 0;
        char[] chars = new char[4096];
        int i = 0;
        long start = System.currentTimeMillis();
        // Brace depth: the current object is complete when it returns to zero.
        int openendBraces = 0;

        List<Resort> resorts = new ArrayList<Resort>();
        Gson gson = BaseService.getGson();
        // Progress interval: above zero means a call every that many resorts, zero means only a
        // final call, and below zero means resortsFetched is never called.
        int informOnEveryXResort = resortServiceCallback.informAfterHowManyResorts(id);
        // read start of list
        long charsRead = 0;
        while (true) {
            int len = r.read(chars);
            if (len < 0)
                break;
            for (int j = 0; j< len; j++) {
                charsRead++;
                // The first 12 characters of the first chunk are treated as the list header and
                // never reach the object buffer.
                if ((i == 0) && (j < 12)) // skip the list header
                    continue;

                char c = chars[j];
                if (c == '{') {
                    openendBraces ++;
                } else if (c == '}') {
                    openendBraces --;
                } else if (c == ',') {
                    // A comma with an empty buffer lies between two objects and is dropped; commas
                    // inside an object are kept.
                    if (sb.length() == 0) { // separator, new resort follows.
                        last_1024.append(c);
                        continue;
                    }
                }
                sb.append(c);

                // Example: for {"a":{"b":1}} the depth goes 1, 2, 1, 0, so the buffer holds the
                // whole object only after the final brace, and it is decoded then.
                if ((openendBraces == 0) && (sb.length()> 0)) {
                    // more then zero but ended
                    String objString = sb.toString();
                    try {
                        Resort res = gson.fromJson(objString, Resort.class);
                        resorts.add(res);
                        objs++;
                        if (informOnEveryXResort > 0) {
                            if ((objs % informOnEveryXResort) == 0) {
                                // Passes the whole list collected so far, not just the new
                                // entries. With an interval of 50 and 120 resorts, the calls come
                                // at 50 and 100, then once more at the end with 120.
                                resortServiceCallback.resortsFetched(id, resorts,objs);
                            }
                        }
                        if ((objs % 100) == 0) {
                            long micro = System.currentTimeMillis() - start;
                        }
                    } catch (JsonSyntaxException e) {
                        // An object that fails to decode is skipped and the buffer is still reset,
                        // so one bad entry does not stop the rest of the list.
                        e.printStackTrace();
                    }
                    sb = new StringBuilder();
                }
                if (last_1024.length() > 1024) {
                    last_1024.delete(0, 1000); // delete old
                }
                last_1024.append(c);
            }
            i++;
        }

        // Final report with the complete list, made for an interval of zero as well as for a
        // positive one.
        if (informOnEveryXResort >=0) {
            resortServiceCallback.resortsFetched(id, resorts,objs);
        }
        if (f != null)
            f.delete();
        BaseResponse<ResortSyncResponseDataObject> resp = new BaseResponse<ResortSyncResponseDataObject>();
        ResortSyncResponseDataObject d = new ResortSyncResponseDataObject();
        d.setRegions(resorts);
        d.setResortsFetched(objs);
        d.setWasSmallSync(smallSync);
        resp.setData(d);
        return resp;
    }
    @SuppressWarnings("SameParameterValue")
    @Override
	public void jsonServiceEndedWithSuccess(String id,
			BaseResponse<ResortSyncResponseDataObject> response) {
		resortServiceCallback.resortSyncServiceEnded(id, response.getData());
	}

	@Override
	public void jsonServiceEndedWithFailure(String id,
			BaseResponse<ResortSyncResponseDataObject> response) {
		        // defaulting to a general error
				String msg = SkiresortApplication.getAppContext().getResources().getText(R.string.general_service_error).toString();
				// The localized general error is replaced by the first error in the response
				// status when there is one; a null response keeps the general message.
				if (response != null) {
					Status s = response.getStatus();
					if ((s.getErrors() != null) && (s.getErrors().size() > 0)) {
						msg = s.getErrors().get(0);
					}
				}
				resortServiceCallback.resortSyncServiceFailed(id,msg);
	}

	/**
	 * interface declaring the usefull callbacks
	 *
	 */

	public interface ResortSyncServiceCallback {
	    /***
	     * return after how many Resorts you want to inform that some resorts were fetched.
	     * If zero or smaller you don't get them until the end
	     * @param id
	     */
        public int informAfterHowManyResorts(String id);

        /***
         * get all read resorts (including the ones this method was not called on before)
         * @param id
         * @param resorts
         */
        public void resortsFetched(String id,List<Resort> resorts,int numberRead);

        /**
		 * called on successfull execution of service
		 * 
		 * @param id
		 * service id 
		 */
		public void resortSyncServiceEnded(String				   id,
										   ResortSyncResponseDataObject response);
										   
		/**
		 * the service was not successfull
		 * @param id
		 * the service id
		 * @param errorMessage
		 * optional error message
		 */
		public void resortSyncServiceFailed(String id,String errorMessage);
	}

}
