package jp.lanmezo.android.freeml.common.api.volley.request;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.lanmezo.android.freeml.common.CommonApplication;
import jp.lanmezo.android.freeml.common.api.NetworkUtils;
import jp.lanmezo.android.freeml.common.api.volley.Response.Response;
import jp.lanmezo.android.freeml.common.api.volley.callback.OnFailListener;
import jp.lanmezo.android.freeml.common.api.volley.callback.OnSuccessListener;
import jp.lanmezo.android.freeml.util.DebugLog;

/**
 * Base of the API requests sent through the Volley queue of NetworkUtils. Subclasses give the URL,
 * method and params, and decode the body; the results go to the listeners set by setListener.
 */
public abstract class BaseTypeRequest {

    private static final String PARAMS_ENCODING = "UTF-8";

    private OnFailListener onFailListener;
    private OnSuccessListener onSuccessListener;

    public abstract String getRequestURL();

    public abstract Class<?> getResponseClass();

    /**
     * One of Request.Method. GET sends the params as a query string, any other method as a form
     * body.
     */
    public abstract int getMethod();

    /**
     * May return null when there is nothing to send.
     */
    public abstract Map<String, String> getRequestParams();

    /**
     * Decodes a 2xx response into the responseObject handed to onSuccess. Runs on Volley's network
     * thread; an exception here is reported through onFail.
     */
    protected abstract Object parseResponseObject(NetworkResponse response) throws Exception;

    public void setListener(OnFailListener onFailListener, OnSuccessListener onSuccessListener) {
        this.onFailListener = onFailListener;
        this.onSuccessListener = onSuccessListener;
    }

    /**
     * 通信を開始する
     */
    public void execute() {
        excecuteRequest();
    }

    /**
     * Adds the request to the queue and returns this, or reports onPrerequisiteFail and returns
     * null when it cannot be sent.
     */
    protected BaseTypeRequest excecuteRequest() {
        NetworkUtils networkUtils = NetworkUtils.getInstance(CommonApplication.getInstance());
        if (!NetworkUtils.isNetworkConnected()) {
            onFailListener.onPrerequisiteFail(this, new NoConnectionError());
            return null;
        }

        ApiRequest request;
        try {
            Map<String, String> params = new LinkedHashMap<>();
            if (networkUtils.getCommonParams() != null) {
                params.putAll(networkUtils.getCommonParams());
            }
            if (getRequestParams() != null) {
                params.putAll(getRequestParams());
            }
            String query = encodeParams(params);

            String url = getRequestURL();
            byte[] body = null;
            if (getMethod() == Request.Method.GET) {
                if (query.length() > 0) {
                    url += (url.contains("?") ? "&" : "?") + query;
                }
            } else if (query.length() > 0) {
                body = query.getBytes(PARAMS_ENCODING);
            }
            request = new ApiRequest(getMethod(), url, body, networkUtils.getCommonHeaders());
            // 30 seconds with no retry, like the app's other HTTP clients
            request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, 1f));
            // answers are live data: not kept in Volley's cache, and equal requests are not merged
            request.setShouldCache(false);
        } catch (Exception e) {
            onFailListener.onPrerequisiteFail(this, new VolleyError(e));
            return null;
        }

        networkUtils.addToRequestQueue(request);
        return this;
    }

    private static String encodeParams(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (encoded.length() > 0) {
                encoded.append('&');
            }
            encoded.append(URLEncoder.encode(entry.getKey(), PARAMS_ENCODING));
            encoded.append('=');
            encoded.append(URLEncoder.encode(entry.getValue(), PARAMS_ENCODING));
        }
        return encoded.toString();
    }

    /**
     * The Volley request behind this one. Volley delivers its results on the main thread.
     */
    private class ApiRequest extends Request<Object> {

        private final byte[] body;
        private final HashMap<String, String> headers;

        ApiRequest(int method, String url, byte[] body, HashMap<String, String> headers) {
            super(method, url, null);
            this.body = body;
            this.headers = headers;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            if (headers == null) {
                return super.getHeaders();
            }
            NetworkUtils.logHeaders(headers);
            return headers;
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            return body;
        }

        @Override
        protected com.android.volley.Response<Object> parseNetworkResponse(NetworkResponse response) {
            try {
                return com.android.volley.Response.success(parseResponseObject(response),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (Exception e) {
                return com.android.volley.Response.error(new ParseError(e));
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void deliverResponse(Object responseObject) {
            onSuccessListener.onSuccess(BaseTypeRequest.this, new Response<>(responseObject));
        }

        @Override
        public void deliverError(VolleyError error) {
            DebugLog.i("Error: " + getUrl() + " " + NetworkUtils.getErrorMessage(error));
            onFailListener.onFail(BaseTypeRequest.this, new Response<>(null));
        }
    }
}
