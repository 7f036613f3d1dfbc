/*
 * Fetches the entries of the joined.njson endpoint and turns them into ML objects for a result
 * callback. The constructor points the base GetTextRequest at that URL, registers this object as
 * its own success and failure listener, and builds the parameter map that getRequestParams hands
 * back. A success response goes through handleResponse, which reads the first element of the
 * top-level JSON array and converts each entry of its "ml" array. Network failures, malformed JSON
 * and missing fields all end in a callback with false and a null list.
 */
package jp.lanmezo.android.freeml.api;

import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.lanmezo.android.freeml.common.api.GetTextRequest;
import jp.lanmezo.android.freeml.common.api.volley.Response.Response;
import jp.lanmezo.android.freeml.common.api.volley.callback.OnFailListener;
import jp.lanmezo.android.freeml.common.api.volley.callback.OnSuccessListener;
import jp.lanmezo.android.freeml.common.api.volley.request.BaseTypeRequest;
import jp.lanmezo.android.freeml.constant.APIConstant;
import jp.lanmezo.android.freeml.util.ParamUtil;
import jp.lanmezo.android.freeml.vo.Icon;
import jp.lanmezo.android.freeml.vo.ML;

public class GetMLListRequest extends GetTextRequest implements
		OnSuccessListener<String>, OnFailListener {

	/**
	 * On failure the list is always null; on success it may be empty.
	 */
	public interface GetMLListRequestOnResult {
		public void onGetMLListRequestResult(boolean isSuccess, ArrayList<ML> list);
	}

	/**
	 * Optional, since every path checks it for null; it must be set before the response arrives,
	 * because results go only to the value held at that moment.
	 */
	private GetMLListRequestOnResult getMLListRequestOnResult;

	public void setGetMLListRequestOnResult(
			GetMLListRequestOnResult getMLListRequestOnResult) {
		this.getMLListRequestOnResult = getMLListRequestOnResult;
	}

	/**
	 * Built once in the constructor from the values ParamUtil holds then, so later changes there
	 * do not reach this request.
	 */
	Map<String, String> params;
	/**
	 * Created once per request and passed to the callback as the same object, so parsed entries
	 * accumulate here.
	 */
	private ArrayList<ML> list;

	public GetMLListRequest() {
		super(APIConstant.BASE_URL + "joined.njson");
		// Routes the base request's outcomes into this object's onSuccess, onFail and
		// onPrerequisiteFail.
		setListener(this, this);
		createParams();
		list = new ArrayList<ML>();
	}

	private void createParams() {
		ParamUtil paramUtil = ParamUtil.getParams();
		String ai = paramUtil.getAi();
		String au = paramUtil.getAu();
		String ak = paramUtil.getAk();
		params = new HashMap<String, String>();
		params.put("ai", ai);
		params.put("au", au);
		params.put("ak", ak);
	}

	@Override
	public Map<String, String> getRequestParams() {
		return params;
	}

	@Override
	public void onFail(BaseTypeRequest request, Response response) {
		if (null != getMLListRequestOnResult) {
			getMLListRequestOnResult.onGetMLListRequestResult(false, null);
		}
	}

	/**
	 * Reported exactly like onFail: false with a null list.
	 */
	@Override
	public void onPrerequisiteFail(BaseTypeRequest request,
			VolleyError volleyError) {
		if (null != getMLListRequestOnResult) {
			getMLListRequestOnResult.onGetMLListRequestResult(false, null);
		}
	}

	@Override
	public void onSuccess(BaseTypeRequest request, Response<String> response) {
		handleResponse(response.responseObject);
	}

	/**
	 * Expects a top-level JSON array whose first element holds an "ml" array, and an empty
	 * top-level array gives success with an empty list. A missing key makes get(...) return null,
	 * and the resulting NullPointerException turns the whole response into a failure.
	 */
	private void handleResponse(String responseObject) {
		try {
			JsonElement jelement = new JsonParser().parse(responseObject);
			JsonArray DataJsonArray = jelement.getAsJsonArray();
			if (DataJsonArray.size() > 0) {
				JsonElement dataJsonElement = DataJsonArray.get(0);
				JsonObject dataJson = dataJsonElement.getAsJsonObject();
				JsonArray mailJsonArray = dataJson.get("ml").getAsJsonArray();
				int mailJsonLength = mailJsonArray.size();
				ML ml;
				if (mailJsonLength > 0) {
					for (int i = 0; i < mailJsonLength; i++) {
						JsonObject mailJson = mailJsonArray.get(i)
								.getAsJsonObject();
						ml = new ML();
						ml.setName(mailJson.get("name").getAsString());
						ml.setLocalPart(mailJson.get("local_part")
								.getAsString());
						// The summary is not read from the response; every entry gets an empty
						// string.
						ml.setSummary("");
						ml.setLink(mailJson.get("link").getAsString());

						JsonObject iconJson = mailJson.get("icon")
								.getAsJsonObject();
						if (null != iconJson) {
							Icon author_icon = new Icon();
							author_icon.setL(iconJson.get("l").getAsString());
							author_icon.setS(iconJson.get("s").getAsString());
							author_icon.setSs(iconJson.get("ss").getAsString());
							ml.setIcon(author_icon);
						}

						ml.setUpdate(mailJson.get("update").getAsString());
						ml.setSequence(mailJson.get("sequence").getAsString());

						String user_status = mailJson.get("user_status")
								.getAsString();
						// Status "admin" or "assistant" gives flag "1"; any other value, including
						// an empty string, gives "0", e.g. "member" gives "0".
						if (null != user_status && user_status.length() > 0) {
							if (user_status.equals("admin")
									|| user_status.equals("assistant")) {
								ml.setAdminFlg("1");
							} else {
								ml.setAdminFlg("0");
							}
						} else {
							ml.setAdminFlg("0");
						}
						list.add(ml);
					}
				}
			}
			// Also reached when either array is empty, so success with zero entries is possible.
			if (null != getMLListRequestOnResult) {
				getMLListRequestOnResult.onGetMLListRequestResult(true, list);
			}
		} catch (JsonSyntaxException e) {
			if (null != getMLListRequestOnResult) {
				getMLListRequestOnResult.onGetMLListRequestResult(false, null);
			}
		} catch (NullPointerException e) {
			if (null != getMLListRequestOnResult) {
				getMLListRequestOnResult.onGetMLListRequestResult(false, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (null != getMLListRequestOnResult) {
				getMLListRequestOnResult.onGetMLListRequestResult(false, null);
			}
		}
	}

}
