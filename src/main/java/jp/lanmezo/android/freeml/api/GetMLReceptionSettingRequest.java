/*
 * Asks the deliveryaddresscode.json endpoint for one integer setting and reports it through a
 * callback. The constructor fixes the URL, wires this object as its own success and failure
 * listener, and captures the request parameters, including local_part, from ParamUtil. On success
 * handleResponse reads the "deliveryaddresscode" string from the first object of the top-level
 * JSON array and parses it as an int. Failures report false with 0, so callers must check
 * isSuccess to tell a failure from a real 0.
 */
package jp.lanmezo.android.freeml.api;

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
import jp.lanmezo.android.freeml.util.ParamUtil;

public class GetMLReceptionSettingRequest extends GetTextRequest implements
		OnSuccessListener<String>, OnFailListener {

	public interface GetMLReceptionSettingRequestOnResult {
		public void onGetMLReceptionSettingRequestResult(boolean isSuccess,
				int deliveryaddresscode);
	}

	/**
	 * Optional; each path checks it for null, so it must be set before the response arrives.
	 */
	private GetMLReceptionSettingRequestOnResult getGetMLReceptionSettingRequestOnResult;

	public void setGetMLReceptionSettingRequestOnResult(
			GetMLReceptionSettingRequestOnResult getGetMLReceptionSettingRequestOnResult) {
		this.getGetMLReceptionSettingRequestOnResult = getGetMLReceptionSettingRequestOnResult;
	}

	/**
	 * Filled once at construction, so ParamUtil must already hold the wanted local_part before
	 * this request is created.
	 */
	Map<String, String> params;

	public GetMLReceptionSettingRequest() {
		super(APIConstant.BASE_URL + "deliveryaddresscode.json");
		// Routes the base request's outcomes into onSuccess, onFail and onPrerequisiteFail of this
		// object.
		setListener(this, this);
		createParams();
	}

	private void createParams() {
		ParamUtil paramUtil = ParamUtil.getParams();
		String ai = paramUtil.getAi();
		String au = paramUtil.getAu();
		String ak = paramUtil.getAk();
		String localPart = paramUtil.getLocalPart();
		params = new HashMap<String, String>();
		params.put("ai", ai);
		params.put("au", au);
		params.put("ak", ak);
		params.put("local_part", localPart);
	}

	@Override
	public Map<String, String> getRequestParams() {
		return params;
	}

	@Override
	public void onFail(BaseTypeRequest request, Response response) {
		if (null != getGetMLReceptionSettingRequestOnResult) {
			getGetMLReceptionSettingRequestOnResult
					.onGetMLReceptionSettingRequestResult(false, 0);
		}
	}

	@Override
	public void onPrerequisiteFail(BaseTypeRequest request,
			VolleyError volleyError) {
		if (null != getGetMLReceptionSettingRequestOnResult) {
			getGetMLReceptionSettingRequestOnResult
					.onGetMLReceptionSettingRequestResult(false, 0);
		}
	}

	@Override
	public void onSuccess(BaseTypeRequest request, Response<String> response) {
		handleResponse(response.responseObject);
	}

	/**
	 * Only JsonSyntaxException and NullPointerException become a failure callback here; any other
	 * runtime exception, such as a top-level value that is not an array, leaves this method
	 * without a callback.
	 */
	private void handleResponse(String responseObject) {
		try {
			// Stays 0 when the top-level array is empty, and that case still reports success.
			int deliveryaddresscode = 0;
			JsonElement jelement = new JsonParser().parse(responseObject);
			JsonArray DataJsonArray = jelement.getAsJsonArray();
			if (DataJsonArray.size() > 0) {
				JsonElement dataJsonElement = DataJsonArray.get(0);
				JsonObject dataJson = dataJsonElement.getAsJsonObject();
				String deliveryaddresscodeStr = dataJson.get(
						"deliveryaddresscode").getAsString();
				
				// A non-numeric code is not a failure: the trace is printed and 0 goes out with
				// isSuccess true, e.g. "3" gives 3 and "abc" gives 0.
				try {
					deliveryaddresscode = Integer.parseInt(deliveryaddresscodeStr);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					deliveryaddresscode = 0;
				}
			}
			if (null != getGetMLReceptionSettingRequestOnResult) {
				getGetMLReceptionSettingRequestOnResult
						.onGetMLReceptionSettingRequestResult(true,
								deliveryaddresscode);
			}
		} catch (JsonSyntaxException e) {
			if (null != getGetMLReceptionSettingRequestOnResult) {
				getGetMLReceptionSettingRequestOnResult
						.onGetMLReceptionSettingRequestResult(false, 0);
			}
		} catch (NullPointerException e) {
			if (null != getGetMLReceptionSettingRequestOnResult) {
				getGetMLReceptionSettingRequestOnResult
						.onGetMLReceptionSettingRequestResult(false, 0);
			}
		}
	}

}
