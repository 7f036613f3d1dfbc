/*
 * Sends a new reception setting code for the current mailing list to the updatedeliveryaddresscode
 * endpoint as a POST. The credentials and local part are taken from ParamUtil when the request is
 * constructed. The reply is parsed for a "title" string, which becomes the message given to the
 * result callback. A reply that is not valid JSON, or that lacks a title, is still reported as
 * success with a fixed message. Only other runtime exceptions count as failure.
 */
package jp.lanmezo.android.freeml.api;

import com.android.volley.Request;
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

/**
 * MLの受信設定コードを更新するAPI
 */
public class PostMLReceptionSettingRequest extends GetTextRequest implements
		OnSuccessListener<String>, OnFailListener {

	/**
	 * Receiver of the result; when it is null, outcomes are dropped.
	 */
	private PostMLReceptionSettingRequestOnResult getPostMLReceptionSettingRequestOnResult;

	public void setPostMLReceptionSettingRequestOnResult(
			PostMLReceptionSettingRequestOnResult getPostMLReceptionSettingRequestOnResult) {
		this.getPostMLReceptionSettingRequestOnResult = getPostMLReceptionSettingRequestOnResult;
	}

	/**
	 * Used only to build the "code" parameter in createParams.
	 */
	int code;

	// パラメータ
	Map<String, String> params;

	/**
	 * code is the reception setting code. It is sent as its decimal string, so 3 becomes "3".
	 */
	public PostMLReceptionSettingRequest(int code) {
		super(APIConstant.BASE_URL + "updatedeliveryaddresscode.json");
		setListener(this, this);
		this.code = code;
		createParams();
	}

	private void createParams() {
		ParamUtil paramUtil = ParamUtil.getParams();
		String ai = paramUtil.getAi();
		String au = paramUtil.getAu();
		String ak = paramUtil.getAk();
		String local_part = paramUtil.getLocalPart();

		params = new HashMap<String, String>();
		params.put("ai", ai);
		params.put("au", au);
		params.put("ak", ak);
		params.put("local_part", local_part);
		params.put("code", code + "");
	}

	@Override
	public Map<String, String> getRequestParams() {
		return params;
	}

	@Override
	public void onPrerequisiteFail(BaseTypeRequest request, VolleyError error) {
		if (getPostMLReceptionSettingRequestOnResult != null)
			getPostMLReceptionSettingRequestOnResult
					.onPostMLReceptionSettingRequestResult(false, null);
	}

	@Override
	public void onFail(BaseTypeRequest request, Response response) {
		if (getPostMLReceptionSettingRequestOnResult != null) {
			getPostMLReceptionSettingRequestOnResult
					.onPostMLReceptionSettingRequestResult(false, null);
		}
	}

	@Override
	public void onSuccess(BaseTypeRequest request, Response<String> response) {
		handleResponse(response.responseObject);
	}

	private void handleResponse(String response) {

		try {
			JsonParser parser = new JsonParser();
			// The reply must be a top-level array. An empty array leaves value as "" and still
			// reports success.
			JsonArray jsonArray = parser.parse(response).getAsJsonArray();

			String value = "";
			if (jsonArray.size() > 0) {
				JsonElement jsonelement = jsonArray.get(0);
				JsonObject jsonObject = jsonelement.getAsJsonObject();
				JsonElement titleElement = jsonObject.get("title");
				// The title of the first array element becomes the success message.
				value = titleElement.getAsString();
			}

			if (getPostMLReceptionSettingRequestOnResult != null) {
				getPostMLReceptionSettingRequestOnResult
						.onPostMLReceptionSettingRequestResult(true, value);
			}

		} catch (JsonSyntaxException e) {
			// Both invalid JSON and a missing title are reported as success with the message
			// "Finished posting.".
			if (getPostMLReceptionSettingRequestOnResult != null) {
				getPostMLReceptionSettingRequestOnResult
						.onPostMLReceptionSettingRequestResult(true,
								"Finished posting.");
			}
		} catch (NullPointerException e) {
			if (getPostMLReceptionSettingRequestOnResult != null) {
				getPostMLReceptionSettingRequestOnResult
						.onPostMLReceptionSettingRequestResult(true,
								"Finished posting.");
			}
		} catch (RuntimeException e) {
			// Other runtime errors report failure with no message, such as a reply that is a JSON
			// object rather than an array, which makes getAsJsonArray throw.
			if (getPostMLReceptionSettingRequestOnResult != null) {
				getPostMLReceptionSettingRequestOnResult
						.onPostMLReceptionSettingRequestResult(false, null);
			}
		}
	}

	/**
	 * Overrides the inherited request method so the parameters go out as a POST.
	 */
	@Override
	public int getMethod() {
		return Request.Method.POST;
	}

	/**
	 * On success, message is either the server title or the fixed text; on failure it is null.
	 */
	public interface PostMLReceptionSettingRequestOnResult {
		void onPostMLReceptionSettingRequestResult(boolean isSuccess,
				String message);
	}
}
