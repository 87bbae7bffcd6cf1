/*
 * Downloads the app's core data. The generic task posts the request object, and this class parses
 * the reply into a CoreDataResponseDataObject. Acting as its own generic callback, it then turns
 * the outcome into a CoreDataServiceCallback call carrying either the data or one error message.
 */
package de.lornelor.skiresort.service;

import com.google.gson.Gson;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.service.request.CoreDataRequestDataObject;
import de.lornelor.skiresort.service.response.CoreDataResponseDataObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Service fetching the core data of the app from the server.
 */
public class CoredataService extends GenericJsonService<CoreDataRequestDataObject,CoreDataResponseDataObject> implements GenericJsonServiceCallback<CoreDataResponseDataObject> {

	private static final String TAG = "CoreDataService";
	
	private CoreDataServiceCallback coreDataServiceCallback;
	
	/**
	 * Set request and callback data.
	 */
	public CoredataService(String id, CoreDataRequestDataObject pRequestDataObject, CoreDataServiceCallback rsCallback) {
		super(id, BASE_URL + "/getCoreData.php5", pRequestDataObject);
		this.coreDataServiceCallback = rsCallback;
		// Routes the task's generic success and failure calls to the two methods below, which
		// translate them for coreDataServiceCallback.
		this.callback = this;
	}
	
	/**
	 * Callback interface.
	 */
	public interface CoreDataServiceCallback {
		void coredataServiceEnded(String id, CoreDataResponseDataObject data);
		void coredataServiceFailed(String id, String message);
	}

	@Override
	BaseResponse<CoreDataResponseDataObject> readJson(InputStream is) throws IOException {
		
		InputStreamReader reader = new InputStreamReader(is, "UTF-8");
		StringBuilder builder = new StringBuilder();
		int bt;
		while ( (bt = reader.read()) != -1) {
			builder.append((char) bt);
		}
		// Closing the reader also closes the underlying stream; the task's own later close of that
		// stream ignores errors.
		reader.close();

		Gson gson = getGson();
		// No status is set, so any body Gson parses counts as success; a syntax error is thrown to
		// the task, which then reports failure with a null response.
		CoreDataResponseDataObject coredata = gson.fromJson(builder.toString(), CoreDataResponseDataObject.class);

		BaseResponse<CoreDataResponseDataObject> resp = new BaseResponse<CoreDataResponseDataObject>();
		resp.setData(coredata);
		return resp;
	}

	@Override
	public void jsonServiceEndedWithSuccess(String id, BaseResponse<CoreDataResponseDataObject> response) {
		coreDataServiceCallback.coredataServiceEnded(id, response.getData());
	}
	
	@Override
	public void jsonServiceEndedWithFailure(String id, BaseResponse<CoreDataResponseDataObject> response) {
		String msg = SkiresortApplication.getAppContext().getResources().getText(R.string.general_service_error).toString();
		
		// Both checks are needed: failures from exceptions arrive with a null response, and
		// responses parsed here carry no status.
		Status s = null;
		if (response != null) {
			s = response.getStatus();
		}
		if ( s != null) {
			if (s.getErrors() != null && s.getErrors().size() > 0) {
				// Only the first server error is passed on; otherwise the localized general error
				// text stays.
				msg = s.getErrors().get(0);
			}
		}
		
		coreDataServiceCallback.coredataServiceFailed(id, msg);
	}
}
