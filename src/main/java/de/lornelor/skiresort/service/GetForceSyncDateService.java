/*
 * Asks the server for the date the app was forced to sync. The generic task posts the request
 * object, and readJson parses the reply into a GetForceSyncDateResponseDataObject. The success and
 * failure hooks below forward either that object or an error text to the caller's
 * GetForceSyncDateServiceCallback.
 */
package de.lornelor.skiresort.service;

import com.google.gson.Gson;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.service.request.GetForceSyncDateRequestDataObject;
import de.lornelor.skiresort.service.response.GetForceSyncDateResponseDataObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Calling the server to receive the date when the app got forced to sync its data.
 */
public class GetForceSyncDateService extends GenericJsonService<GetForceSyncDateRequestDataObject, GetForceSyncDateResponseDataObject> implements GenericJsonServiceCallback<GetForceSyncDateResponseDataObject> {

	private static final String TAG = "GetForceSyncDataService";
	
	private GetForceSyncDateServiceCallback getForceSyncDateCallback;
	
	/**
	 * The service registers itself as the generic callback and forwards outcomes to
	 * getForceSyncDateCallback.
	 */
	public GetForceSyncDateService(String id, GetForceSyncDateRequestDataObject pRequestDataObject, GetForceSyncDateServiceCallback rsCallback) {
		// The request object is not part of the URL; the task serializes it with Gson and posts it
		// as the form field data.
		super(id, BASE_URL + "/getForceSyncDate.php5", pRequestDataObject);
		this.getForceSyncDateCallback = rsCallback;
		this.callback = this;
	}
	
	/**
	 * Callback interface.
	 */
	public interface GetForceSyncDateServiceCallback {
		void getForceSyncDateEnded(String id, GetForceSyncDateResponseDataObject data);
		void getForceSyncDateFailed(String id, String message);
	}

	@Override
	BaseResponse<GetForceSyncDateResponseDataObject> readJson(InputStream is) throws IOException {
		
		// Reads the whole body as UTF-8 one character at a time before parsing, so Gson sees the
		// complete text.
		InputStreamReader reader = new InputStreamReader(is, "UTF-8");
		StringBuilder builder = new StringBuilder();
		int bt;
		while ( (bt = reader.read()) != -1) {
			builder.append((char) bt);
		}
		reader.close();

		Gson gson = getGson();
		// The year-month-day date format configured in getGson applies to any Date field in the
		// parsed object.
		GetForceSyncDateResponseDataObject syncDate = gson.fromJson(builder.toString(), GetForceSyncDateResponseDataObject.class);

		BaseResponse<GetForceSyncDateResponseDataObject> resp = new BaseResponse<GetForceSyncDateResponseDataObject>();
		resp.setData(syncDate);
		return resp;
	}

	@Override
	public void jsonServiceEndedWithSuccess(String id, BaseResponse<GetForceSyncDateResponseDataObject> response) {
		// response is never null here, because the task only reports success for a non-null
		// response.
		getForceSyncDateCallback.getForceSyncDateEnded(id, response.getData());
	}
	
	@Override
	public void jsonServiceEndedWithFailure(String id, BaseResponse<GetForceSyncDateResponseDataObject> response) {
		// Default text from the app resources, used when the response holds no server error.
		String msg = SkiresortApplication.getAppContext().getResources().getText(R.string.general_service_error).toString();
		if (response != null) {
			Status s = response.getStatus();
			if (s.getErrors() != null && s.getErrors().size() > 0) {
				msg = s.getErrors().get(0);
			}
		}
		
		getForceSyncDateCallback.getForceSyncDateFailed(id, msg);
	}
}
