/*
 * GET request for a URL whose response is a String, with null from getRequestParams. Subclasses
 * such as PutRegistRequest override getRequestParams to send their own parameters.
 */
package jp.lanmezo.android.freeml.common.api;

import com.android.volley.Request;

import java.util.Map;

import jp.lanmezo.android.freeml.common.api.volley.StringApiRequest;

public class GetTextRequest extends StringApiRequest {

    String url;

    public GetTextRequest(String url) {
        super();
        this.url = url;
    }

    @Override
    public String getRequestURL() {
        return url;
    }

    @Override
    public Class<String> getResponseClass() {
        return String.class;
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
