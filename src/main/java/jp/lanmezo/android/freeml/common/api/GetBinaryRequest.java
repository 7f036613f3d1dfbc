/*
 * GET request for a URL fixed at construction. Its response type is byte[], and getRequestParams
 * returns null, so it adds no parameters of its own.
 */
package jp.lanmezo.android.freeml.common.api;

import com.android.volley.Request;

import java.util.Map;

import jp.lanmezo.android.freeml.common.api.volley.BinaryApiRequest;

public class GetBinaryRequest extends BinaryApiRequest {

    String url;

    public GetBinaryRequest(String url) {
        super();
        this.url = url;
    }

    @Override
    public String getRequestURL() {
        return url;
    }

    @Override
    public Class<byte[]> getResponseClass() {
        return byte[].class;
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
