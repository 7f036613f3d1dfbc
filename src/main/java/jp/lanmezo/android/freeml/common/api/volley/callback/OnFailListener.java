package jp.lanmezo.android.freeml.common.api.volley.callback;

import com.android.volley.VolleyError;

import jp.lanmezo.android.freeml.common.api.volley.Response.Response;
import jp.lanmezo.android.freeml.common.api.volley.request.BaseTypeRequest;

public interface OnFailListener {

    /**
     * The request was sent but failed: a non-2xx status, a network error or timeout, or a body
     * that could not be decoded. Called on the main thread; response.responseObject is null.
     */
    void onFail(BaseTypeRequest request, Response response);

    /**
     * The request was never sent: there is no network connection (NoConnectionError), or the
     * request could not be built (e.g. a null parameter value). Called on the thread that
     * called execute(), before execute() returns.
     */
    void onPrerequisiteFail(BaseTypeRequest request, VolleyError error);
}
