/*
 * Sends a GET to the pushregist.njson endpoint with a device token and device details, then
 * reports the outcome through PutRegistRequestOnResult. The constructor registers the object as
 * its own success and fail listener. It also builds the parameter map once, so later changes to
 * ParamUtil values do not reach it. excecuteRequest stops before sending when the token is empty;
 * otherwise a success response goes to handleResponse, which inspects the JSON. Every result
 * reported here is either (true, true) or (false, false).
 */
package jp.lanmezo.android.freeml.api;

import android.os.Build;

import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

import jp.lanmezo.android.freeml.common.api.GetTextRequest;
import jp.lanmezo.android.freeml.common.api.volley.Response.Response;
import jp.lanmezo.android.freeml.common.api.volley.callback.OnFailListener;
import jp.lanmezo.android.freeml.common.api.volley.callback.OnSuccessListener;
import jp.lanmezo.android.freeml.common.api.volley.request.BaseTypeRequest;
import jp.lanmezo.android.freeml.constant.APIConstant;
import jp.lanmezo.android.freeml.util.DebugLog;
import jp.lanmezo.android.freeml.util.ParamUtil;

public class PutRegistRequest extends GetTextRequest implements OnSuccessListener<String>, OnFailListener {

    /**
     * Constructor arguments, read once by createParams; assigning them afterwards does not change
     * the already built params.
     */
    String status;
    String serviceUid;
    String regID;
    String serviceVersion;

    Map<String, String> params = null;

    public interface PutRegistRequestOnResult {
        void onPutRegistRequestResult(boolean success, boolean repeat);
    }
    /**
     * Stays null until set, and while null every result is dropped silently, so set it before the
     * request runs.
     */
    private PutRegistRequestOnResult putRegistRequestOnResult;
    public void setPutRegistRequestOnResult(PutRegistRequestOnResult putRegistRequestOnResult) {
        this.putRegistRequestOnResult = putRegistRequestOnResult;
    }

    /**
     * 構築.
     */
    public PutRegistRequest(String status, String serviceUid, String regID, String serviceVersion) {
        super(APIConstant.BASE_URL + "pushregist.njson");
        setListener(this, this);
        this.status = status;
        this.serviceUid = serviceUid;
        this.regID = regID;
        this.serviceVersion = serviceVersion;

        // Must run after the four fields are assigned, because createParams copies them into the
        // map.
        createParams();

    }

    /**
     * Builds a new map from the ParamUtil account values ai, au and ak, the fixed task and push
     * flag values, the constructor arguments, and the device model and OS release from Build.
     */
    private void createParams() {

        ParamUtil param_util = ParamUtil.getParams();
        String ai = param_util.getAi();
        String au = param_util.getAu();
        String ak = param_util.getAk();
        param_util.getLocalPart();

        String deviceModel = Build.MODEL;
        String deviceVersion = Build.VERSION.RELEASE;

        params = new HashMap<>();

        params.put("ai", ai);
        params.put("au", au);
        params.put("ak", ak);

        params.put("task", "1");

        params.put("status", status);

        try {
            params.put("service_version", serviceVersion);
            params.put("service_uid", serviceUid);
            params.put("device_token", regID);
            params.put("device_name", "Android2");
            params.put("device_model", deviceModel);
            params.put("device_version", deviceVersion);

        }catch (Exception ex){
        }

        params.put("push_alert", "1");
        params.put("push_badge", "1");
        params.put("push_sound", "1");


    }


    /**
     * リクエストにつけるパラメータMap.
     */
    @Override
    public Map<String, String> getRequestParams() {
        // Returns the map built in the constructor, so every send of this object uses the same
        // values.
        return params;
    }

    /**
     * Network failures and prerequisite failures both report (false, false), so the listener
     * cannot tell them apart.
     */
    @Override
    public void onFail(BaseTypeRequest request, Response response) {
        if(putRegistRequestOnResult != null){
            putRegistRequestOnResult.onPutRegistRequestResult(false, false);
        }
    }
    @Override
    public void onPrerequisiteFail(BaseTypeRequest request, VolleyError error) {
        if(putRegistRequestOnResult != null){
            putRegistRequestOnResult.onPutRegistRequestResult(false, false);
        }
    }

    @Override
    public void onSuccess(BaseTypeRequest request, Response<String> response) {
        handleResponse(response.responseObject);
    }

    /**
     * Volleyからのレスポンスをもとに、jsonの解析とActivityへのコールバック を行う.
     */
    private void handleResponse(String responseText) {
        try {
            //レスポンスの確認ログ
            DebugLog.i("response: " + responseText);

            JsonParser parser = new JsonParser();

            JsonElement elm = parser.parse(responseText);
            // A top-level value that is not an array throws here and falls to the generic catch,
            // which reports failure.
            JsonArray json = elm.getAsJsonArray();

            // An empty array skips every check and counts as success: the body [] gives (true,
            // true).
            if (json.size() > 0) {

                JsonObject responseJsonObj = json.get(0).getAsJsonObject();

                String title;
                // A missing key makes get return null and getAsString throw; the catch treats that
                // as an empty title, and the same holds for error below.
                try {
                    title = responseJsonObj.get("title").getAsString();
                } catch (Exception ex) {
                    title = "";
                }

                String error;
                try {
                    error = responseJsonObj.get("error").getAsString();
                } catch (Exception ex) {
                    error = "";
                }

                // Only the first element decides. {"title":"X"} or {"title":"X","error":""}
                // succeeds, {"title":"X","error":"E"} fails, and an empty or missing title fails
                // whatever error holds.
                if (title != null && title.length() > 0) {
                    if (error != null && error.length() > 0) {
                        if (putRegistRequestOnResult != null) {
                            putRegistRequestOnResult.onPutRegistRequestResult(false, false);
                        }
                        return;
                    }
                } else {
                    if (putRegistRequestOnResult != null) {
                        putRegistRequestOnResult.onPutRegistRequestResult(false, false);
                    }
                    return;
                }
            }
            if (putRegistRequestOnResult != null) {
                putRegistRequestOnResult.onPutRegistRequestResult(true, true);
            }

        }catch (JsonSyntaxException | NullPointerException e) {
            if(putRegistRequestOnResult != null) {
                putRegistRequestOnResult.onPutRegistRequestResult(false, false);
            }
        }catch (Exception e) {
            e.printStackTrace();
            if(putRegistRequestOnResult != null) {
                putRegistRequestOnResult.onPutRegistRequestResult(false, false);
            }
        }
    }

    @Override
    protected BaseTypeRequest excecuteRequest() {
        // An empty token is rejected before any network call: the listener hears (false, false)
        // and null is returned instead of a request.
        if (regID.equals("")) {
            if (putRegistRequestOnResult != null) {
                putRegistRequestOnResult.onPutRegistRequestResult(false, false);
            }
            return null;
        }
        return super.excecuteRequest();
    }
}
