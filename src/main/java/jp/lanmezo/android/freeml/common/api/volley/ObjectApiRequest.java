package jp.lanmezo.android.freeml.common.api.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

import jp.lanmezo.android.freeml.common.api.volley.request.BaseTypeRequest;

/**
 * Request whose responseObject is the JSON body mapped by Gson onto getResponseClass(). A body
 * that does not parse is reported through onFail.
 */
public abstract class ObjectApiRequest<T> extends BaseTypeRequest {

    @SuppressWarnings("unchecked")
    @Override
    protected Object parseResponseObject(NetworkResponse response) throws UnsupportedEncodingException {
        String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        Class<T> clazz = (Class<T>) getResponseClass();
        return new Gson().fromJson(json, clazz);
    }
}
