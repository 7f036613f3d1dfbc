/*
 * Fetches a list of mailing-list entries from the specifiedmllist endpoint, optionally filtered by
 * a reference date, and turns the JSON reply into ML objects. The constructor fixes the URL,
 * registers the instance as its own success and failure listener, and builds the parameter map
 * once. The request framework later reads that map through getRequestParams. A prerequisite
 * failure, an HTTP failure, a parse error or a finished parse each ends in one call to the
 * registered result callback. That call carries true and the list only when parsing completes.
 */
package jp.lanmezo.android.freeml.api;

import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

/**
 * MLのリストを取得するAPI
 */
public class GetSpecifiedMLListRequest extends GetTextRequest implements
		OnSuccessListener<String>, OnFailListener {

	/**
	 * Receives the outcome and may be null, in which case results are dropped. Set it before the
	 * request runs, because every handler reads it at callback time.
	 */
	private GetSpecifiedMLListRequestOnResult getSpecifiedMLListRequestOnResult;

	public void setGetSpecifiedMLListRequestOnResult(
			GetSpecifiedMLListRequestOnResult getSpecifiedMLListRequestOnResult) {
		this.getSpecifiedMLListRequestOnResult = getSpecifiedMLListRequestOnResult;
	}

	/**
	 * Reference date from the constructor; when it is null, createParams builds no parameters at
	 * all.
	 */
	Date prevOprDate;
	// パラメータ
	Map<String, String> params;
	// リスポンスリスト
	private ArrayList<ML> list;

	/**
	 * @param date 基準日時（nullの場合はパラメータなし）
	 */
	public GetSpecifiedMLListRequest(Date date) {
		super(APIConstant.BASE_URL + "specifiedmllist.njson");
		setListener(this, this);
		prevOprDate = date;
		createParams();

		// Parsed entries are added here, and this same list instance is handed to the callback on
		// success.
		list = new ArrayList<ML>();
	}

	/**
	 * Builds params only when a date is given. Otherwise params stays null and getRequestParams
	 * returns null, so the request also carries no ai, au or ak values.
	 */
	private void createParams() {

		if (prevOprDate == null)
			return;

		String dateValue;
		try {

			// The date is formatted without a zone, and the +09:00 offset is then appended as
			// literal text. The value therefore always ends in +09:00, whatever time zone the
			// formatter used.
			dateValue = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
					.format(prevOprDate);
			dateValue += "+09:00";

			// The value is URL-encoded before it enters the map, so '+' becomes %2B and ':'
			// becomes %3A. If anything throws here, the method returns before params is assigned,
			// leaving it null as in the no-date case.
			dateValue = URLEncoder.encode(dateValue);

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		ParamUtil paramUtil = ParamUtil.getParams();
		String ai = paramUtil.getAi();
		String au = paramUtil.getAu();
		String ak = paramUtil.getAk();

		params = new HashMap<String, String>();
		params.put("ai", ai);
		params.put("au", au);
		params.put("ak", ak);
		params.put("date", dateValue);
	}

	@Override
	public Map<String, String> getRequestParams() {
		return params;
	}

	@Override
	public void onPrerequisiteFail(BaseTypeRequest request, VolleyError error) {
		if (getSpecifiedMLListRequestOnResult != null)
			getSpecifiedMLListRequestOnResult
					.onGetSpecifiedMLListRequestResult(false, null);
	}

	@Override
	public void onFail(BaseTypeRequest request, Response response) {
		if (getSpecifiedMLListRequestOnResult != null) {
			getSpecifiedMLListRequestOnResult
					.onGetSpecifiedMLListRequestResult(false, null);
		}
	}

	@Override
	public void onSuccess(BaseTypeRequest request, Response<String> response) {
		handleResponse(response.responseObject);
	}

	private void handleResponse(String response) {

		try {
			// The reply must be a top-level JSON array whose first element holds an "ml" array. An
			// empty top-level array skips all parsing and still reports success with an empty
			// list.
			JsonArray jsonArray = new JsonParser().parse(response)
					.getAsJsonArray();
			if (jsonArray.size() > 0) {
				JsonElement jsonElement = jsonArray.get(0);
				JsonObject jsonObject = jsonElement.getAsJsonObject();
				JsonElement mlElement = jsonObject.get("ml");
				JsonArray mljson = mlElement.getAsJsonArray();
				int length = mljson.size();
				if (length > 0) {
					for (int i = 0; i < length; i++) {
						// A missing key makes get return null, and the following getAsString
						// throws NullPointerException. The catch below then reports false and
						// null, even though earlier entries were already added to list.
						JsonObject mlobject = mljson.get(i).getAsJsonObject();
						ML ml = new ML();
						JsonElement nameElement = mlobject.get("name");
						ml.setName(nameElement.getAsString());
						JsonElement localPartElement = mlobject
								.get("local_part");
						ml.setLocalPart(localPartElement.getAsString());
						// The summary is not read from this response, so it is set to an empty
						// string.
						ml.setSummary("");
						JsonElement linkElement = mlobject.get("link");
						ml.setLink(linkElement.getAsString());

						JsonElement iconElement = mlobject.get("icon");
						JsonObject iconOject = iconElement.getAsJsonObject();
						if (iconOject != null) {
							Icon icon = new Icon();
							JsonElement element = iconOject.get("l");
							icon.setL(element.getAsString());
							element = iconOject.get("s");
							icon.setS(element.getAsString());
							element = iconOject.get("ss");
							icon.setSs(element.getAsString());
							ml.setIcon(icon);
						}

						JsonElement updateElement = mlobject.get("update");
						ml.setUpdate(updateElement.getAsString());
						JsonElement sequenceElement = mlobject.get("sequence");
						ml.setSequence(sequenceElement.getAsString());
						JsonElement user_statusElement = mlobject
								.get("user_status");
						String user_status = user_statusElement.getAsString();
						// A user_status of "admin" or "assistant" sets the admin flag to "1". Any
						// other value, such as "member", and an empty string both give "0".
						if (user_status != null && user_status.length() > 0) {
							if (user_status.equals("admin")
									|| user_status
											.equals("assistant")) {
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

			// Reached only after every entry parsed without throwing; the callback receives true
			// and the accumulated list.
			if (getSpecifiedMLListRequestOnResult != null) {
				getSpecifiedMLListRequestOnResult
						.onGetSpecifiedMLListRequestResult(true, list);
			}

		} catch (JsonSyntaxException e) {
			// Malformed JSON, missing keys and any other exception all produce the same false and
			// null result. Only the generic branch prints a stack trace.
			if (getSpecifiedMLListRequestOnResult != null) {
				getSpecifiedMLListRequestOnResult
						.onGetSpecifiedMLListRequestResult(false, null);
			}
		} catch (NullPointerException e) {
			if (getSpecifiedMLListRequestOnResult != null) {
				getSpecifiedMLListRequestOnResult
						.onGetSpecifiedMLListRequestResult(false, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (getSpecifiedMLListRequestOnResult != null) {
				getSpecifiedMLListRequestOnResult
						.onGetSpecifiedMLListRequestResult(false, null);
			}
		}
	}

	/**
	 * In every call this class makes, isSuccess false comes with a null list.
	 */
	public interface GetSpecifiedMLListRequestOnResult {
		void onGetSpecifiedMLListRequestResult(boolean isSuccess, ArrayList<ML> list);
	}
}
