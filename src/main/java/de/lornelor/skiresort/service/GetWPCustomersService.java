/*
 * Fetches the WP customers from the server. The generic task posts the request data, and readJson
 * turns the reply into a GetWPCustomersServiceResponseDataObject. Because the service is its own
 * generic callback, the outcome reaches the caller's GetWPCustomersServiceCallback as either the
 * parsed object or a message string.
 */
package de.lornelor.skiresort.service;

import com.google.gson.Gson;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.service.request.GetWPCustomersServiceRequestDataObject;
import de.lornelor.skiresort.service.response.GetWPCustomersServiceResponseDataObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Calling the server for getting the WP customers.
 */
public class GetWPCustomersService extends
        GenericJsonService<GetWPCustomersServiceRequestDataObject, GetWPCustomersServiceResponseDataObject> implements
        GenericJsonServiceCallback<GetWPCustomersServiceResponseDataObject> {

    @SuppressWarnings("unused")
    private static final String TAG = "GetWPCustomersService";

    private GetWPCustomersServiceCallback getWPCustomersServiceCallback;

    public GetWPCustomersService(String id, GetWPCustomersServiceRequestDataObject pRequestDataObject,
            GetWPCustomersServiceCallback rsCallback) {
        // The URL is fixed here and read by the task only when executeService runs it on the
        // thread pool.
        super(id, BASE_URL + "/getWpCustomers.php", pRequestDataObject);
        // Must be set before executeService, as the task calls callback directly when it finishes.
        this.callback = this;
        this.getWPCustomersServiceCallback = rsCallback;
    }

    public interface GetWPCustomersServiceCallback {
        void getWPCustomersEnded(String id, GetWPCustomersServiceResponseDataObject customers);

        void getWPCustomersServiceResponseDataFailed(String id, String message);
    }

    @Override
    BaseResponse<GetWPCustomersServiceResponseDataObject> readJson(InputStream is) throws IOException {

        InputStreamReader reader = new InputStreamReader(is, "UTF-8");
        StringBuilder builder = new StringBuilder();
        int bt;
        while ((bt = reader.read()) != -1) {
            builder.append((char) bt);
        }
        // Closing the reader closes the response stream as well, before parsing starts.
        reader.close();

        Gson gson = getGson();
        // An empty body makes Gson return null, which the task still reports as success with null
        // customers, since no status is set.
        GetWPCustomersServiceResponseDataObject customers = gson.fromJson(builder.toString(),
                GetWPCustomersServiceResponseDataObject.class);

        BaseResponse<GetWPCustomersServiceResponseDataObject> resp = new BaseResponse<GetWPCustomersServiceResponseDataObject>();
        resp.setData(customers);
        return resp;
    }

    @Override
    public void jsonServiceEndedWithSuccess(String id,
            BaseResponse<GetWPCustomersServiceResponseDataObject> response) {

        // The data may be null, as described in readJson, and is passed on unchanged.
        GetWPCustomersServiceResponseDataObject res = response.getData();
        getWPCustomersServiceCallback.getWPCustomersEnded(id, res);
    }

    @Override
    public void jsonServiceEndedWithFailure(String id,
            BaseResponse<GetWPCustomersServiceResponseDataObject> response) {

        String msg = SkiresortApplication.getAppContext().getResources().getText(R.string.general_service_error)
                .toString();

        if (response != null) {
            Status s = response.getStatus();
            if (s.getErrors() != null && s.getErrors().size() > 0) {
                // Only the first entry of the status errors is shown; e.g. errors x then y yields
                // x.
                msg = s.getErrors().get(0);
            }
        }

        getWPCustomersServiceCallback.getWPCustomersServiceResponseDataFailed(id, msg);
    }
}
