/*
 * GET request for a URL whose response type the caller chooses through clazz. The constructor
 * registers the given fail and success listeners before storing the type and URL. getRequestParams
 * returns null, so no parameters are added here.
 */
package jp.lanmezo.android.freeml.common.api;

import com.android.volley.Request;

import java.util.Map;

import jp.lanmezo.android.freeml.common.api.volley.ObjectApiRequest;
import jp.lanmezo.android.freeml.common.api.volley.callback.OnFailListener;
import jp.lanmezo.android.freeml.common.api.volley.callback.OnSuccessListener;

public class GetObjectRequest<T> extends ObjectApiRequest<T> {

    /**
     * Returned unchanged by getResponseClass as the type the response is read into.
     */
    private final Class<T> clazz;

    String url;

    public GetObjectRequest(OnFailListener onFailListener, OnSuccessListener onSuccessListener, Class<T> clazz, String url) {
        super();
        setListener(onFailListener, onSuccessListener);
        this.clazz = clazz;
        this.url = url;
    }

    @Override
    public String getRequestURL() {
        return url;
    }

    @Override
    public Class getResponseClass() {
        return clazz;
    }

    @Override
    public int getMethod() {
        return Request.Method.GET;
    }

    @Override
    public Map<String, String> getRequestParams() {
        return null;
    }
}
