package jp.lanmezo.android.freeml.common.api.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import jp.lanmezo.android.freeml.common.api.volley.request.BaseTypeRequest;

/**
 * Request whose responseObject is the body as a String, decoded with the charset of the
 * Content-Type header, or UTF-8 when it names none.
 */
public abstract class StringApiRequest extends BaseTypeRequest {

    @Override
    protected Object parseResponseObject(NetworkResponse response) throws UnsupportedEncodingException {
        return new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
    }
}
