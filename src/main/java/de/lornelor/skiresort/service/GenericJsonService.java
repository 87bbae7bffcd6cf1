package de.lornelor.skiresort.service;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.lornelor.skiresort.SkiresortApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This class can be used for calling a service with JSON based data.
 * Data objects will be serialized with GSON.
 */
public abstract class GenericJsonService<T,U> extends BaseService {

    public final String USER_AGENT = "Skiresort.de Android Client";

    private T requestData;

    /**
     * Callback to be used after completing the download.
     */
    protected GenericJsonServiceCallback<U> callback;

    /**
     * T is serialized as the request; U is the parsed response type.
     */
    public GenericJsonService(String id, String url, T requestData) {
        super(id, url);
        this.requestData = requestData;
    }

    /**
     * Set call back to be used for information if data is available.
     * @param cb Callback to be used.
     */
    public void setCallback(GenericJsonServiceCallback<U> cb) {
        this.callback = cb;
    }

    public GenericJsonServiceCallback<U> getCallback() {
        return this.callback;
    }

    @Override
    public void executeService() {
        
        // create thread and execute it
        JsonRequestTask requestTask = new JsonRequestTask(requestData, this.getId());
        // This runs asynchronously, and both callbacks fire on a pool thread, not the caller's.
        // The callback must be set before this call.
        SkiresortApplication.threadPool.execute(requestTask);
    }
    
    /**
     * Perform the HTTP request and call the callback when finished.
     */
    class JsonRequestTask<T> extends Thread {

        T requestData;
        String id;

        public JsonRequestTask(T reqData, String id) {
            this.requestData = reqData;
            this.id = id;
        }

        @Override
        public void run() {
            InputStream is = null;
            String result = "";

            BaseResponse<U> res = null;

            String url_select = GenericJsonService.this.getUrl();
            HttpPost httpPost = new HttpPost(url_select);
            ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
            
            // Convert the request data object to a json string.
            Gson gson = new GsonBuilder().serializeNulls().create();
            // serializeNulls sends null fields as explicit nulls. This Gson lacks the 0/1 adapter,
            // so booleans go out as true/false.
            String postData = gson.toJson(requestData);
            
            // The whole request JSON travels as the single form field "data".
            param.add(new BasicNameValuePair("data", postData));
            
            // set timeout 
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 60000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT) 
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 600000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            httpPost.setParams(httpParameters);

            DefaultHttpClient httpClient = getThreadSafeClient();
            Log.i("log_tag", "Calling url " + url_select + " with post data: " + postData);
            try {
                httpPost.setEntity(new UrlEncodedFormEntity(param));
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                is = httpEntity.getContent();

                // A parse error is only logged and leaves res null, which is then reported as a
                // failure.
                try {
                    res = GenericJsonService.this.readJson(is);
                } catch (Exception e) {
                    Log.e("log_tag", "Error converting result " + e.toString());
                }
            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection " + e.toString());
            }
            Log.i("log_tag", "Received response: " + result);

            // Success needs a parsed response whose status is absent or has code 0. Any other
            // code, or no response at all, goes to failure, so failure handlers must accept a null
            // response.
            if (res != null && (res.getStatus() == null || res.getStatus().getStatusCode() == 0)) {
                GenericJsonService.this.callback.jsonServiceEndedWithSuccess(id, res);
            } else {
                GenericJsonService.this.callback.jsonServiceEndedWithFailure(id, res);
            }
            
            // The stream is closed only after the callback has run; errors on close are ignored.
            // The client's connections are released with it.
            if (is != null) try { is.close(); } catch (Exception e) {};
            httpClient.getConnectionManager().shutdown();
        }
    }
    
    /**
     * Each call builds a new client on a ThreadSafeClientConnManager, reusing the default client's
     * params and scheme registry.
     */
    public static DefaultHttpClient getThreadSafeClient() {

        DefaultHttpClient client = new DefaultHttpClient();
        ClientConnectionManager mgr = client.getConnectionManager();
        HttpParams params = client.getParams();
        return new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
    }

    /**
     * Subclasses turn the body into a response. Any exception they throw is caught by the task and
     * becomes a failure.
     */
    abstract BaseResponse<U> readJson(InputStream is) throws IOException;

}
