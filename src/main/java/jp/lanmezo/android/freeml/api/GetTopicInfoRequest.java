/*
 * Requests the details of one topic from the topic endpoint, identified by a sequence value plus
 * the credentials and current local part from ParamUtil. The constructor builds the parameter map
 * once. The response string is handed to FreemlAPIManager.getTopicInfoFromJson for parsing. Every
 * path ends in one result callback call, which carries true and the parsed TopicInfo only when
 * parsing throws nothing.
 */
package jp.lanmezo.android.freeml.api;

import com.android.volley.VolleyError;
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
import jp.lanmezo.android.freeml.vo.TopicInfo;

/**
 * トピック詳細データを取得するAPI
 */
public class GetTopicInfoRequest extends GetTextRequest implements
		OnSuccessListener<String>, OnFailListener {

	/**
	 * Optional receiver of the outcome; if it is null, results are silently dropped.
	 */
	private GetTopicInfoRequestOnResult getTopicInfoRequestOnResult;

	public void setTopicInfoRequestOnResult(
			GetTopicInfoRequestOnResult getTopicInfoRequestOnResult) {
		this.getTopicInfoRequestOnResult = getTopicInfoRequestOnResult;
	}

	String seq;
	private TopicInfo topic;
	// パラメータ
	Map<String, String> params;

	/**
	 * seq is sent as the "seq" parameter.
	 */
	public GetTopicInfoRequest(String seq) {
		super(APIConstant.BASE_URL + "topic.njson");
		setListener(this, this);
		this.seq = seq;
		// Parameter values are read from ParamUtil here, at construction. Later changes to the
		// stored credentials or local part do not reach this request.
		createParams();

		// Placeholder instance that handleResponse replaces with the parsed result.
		topic = new TopicInfo();
	}

	private void createParams() {

		ParamUtil paramUtil = ParamUtil.getParams();
		String ai = paramUtil.getAi();
		String au = paramUtil.getAu();
		String ak = paramUtil.getAk();
		String av = paramUtil.getAv();
		String local_part = paramUtil.getLocalPart();

		params = new HashMap<String, String>();
		params.put("ai", ai);
		params.put("au", au);
		params.put("ak", ak);
		params.put("av", av);
		params.put("local_part", local_part);
		// A null seq is stored as a null value in the map.
		params.put("seq", seq);
	}

	@Override
	public Map<String, String> getRequestParams() {
		return params;
	}

	@Override
	public void onPrerequisiteFail(BaseTypeRequest request, VolleyError error) {
		if (getTopicInfoRequestOnResult != null)
			getTopicInfoRequestOnResult.onGetTopicInfoRequestResult(false, null);
	}

	@Override
	public void onFail(BaseTypeRequest request, Response response) {
		if (getTopicInfoRequestOnResult != null) {
			getTopicInfoRequestOnResult.onGetTopicInfoRequestResult(false, null);
		}
	}

	@Override
	public void onSuccess(BaseTypeRequest request, Response<String> response) {
		handleResponse(response.responseObject);
	}

	private void handleResponse(String response) {

		try {
			// Parsing is delegated. Any exception it throws, including syntax errors and null
			// pointers from missing fields, is mapped to false and null below.
			topic = FreemlAPIManager.getTopicInfoFromJson(response);

			if (getTopicInfoRequestOnResult != null) {
				getTopicInfoRequestOnResult.onGetTopicInfoRequestResult(true, topic);
			}

		} catch (JsonSyntaxException e) {
			if (getTopicInfoRequestOnResult != null) {
				getTopicInfoRequestOnResult.onGetTopicInfoRequestResult(false, null);
			}
		} catch (NullPointerException e) {
			if (getTopicInfoRequestOnResult != null) {
				getTopicInfoRequestOnResult.onGetTopicInfoRequestResult(false, null);
			}
		} catch (Exception e) {
			// Only unexpected exceptions print a stack trace; all three catch branches report the
			// same failure.
			e.printStackTrace();
			if (getTopicInfoRequestOnResult != null) {
				getTopicInfoRequestOnResult.onGetTopicInfoRequestResult(false, null);
			}
		}
	}

	public interface GetTopicInfoRequestOnResult {
		void onGetTopicInfoRequestResult(boolean isSuccess, TopicInfo topicInfo);
	}
}
