package jp.lanmezo.android.freeml.common.api.volley;

import com.android.volley.NetworkResponse;

import jp.lanmezo.android.freeml.common.api.volley.request.BaseTypeRequest;

/**
 * Request whose responseObject is the raw body as byte[].
 */
public abstract class BinaryApiRequest extends BaseTypeRequest {

    @Override
    protected Object parseResponseObject(NetworkResponse response) {
        return response.data;
    }
}
