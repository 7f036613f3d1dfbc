package jp.lanmezo.android.freeml.common.api.volley.callback;

import jp.lanmezo.android.freeml.common.api.volley.Response.Response;
import jp.lanmezo.android.freeml.common.api.volley.request.BaseTypeRequest;

/**
 * Called on the main thread when the server answers with a 2xx status.
 */
public interface OnSuccessListener<T> {

    void onSuccess(BaseTypeRequest request, Response<T> response);
}
