/*
 * Posts a comment on a photo to the mlcphotocomment endpoint as a POST. It sends the credentials,
 * the current local part, the photo ID and the comment text. Parameters are built once in the
 * constructor, and the framework reads them through getRequestParams. The first element of the
 * reply must carry both a "title" and a "link". The title becomes the success message, and any
 * parse problem or missing key is reported as failure.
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
 * 写真にコメントを投稿するAPI
 */
public class PostPhotoCommentRequest extends GetTextRequest implements
		OnSuccessListener<String>, OnFailListener {

	/**
	 * Optional result receiver; when it is null, every outcome is dropped.
	 */
	private PostPhotoCommentRequestOnResult getPostPhotoCommentRequestOnResult;

	public void setPostPhotoCommentRequestOnResult(
			PostPhotoCommentRequestOnResult getPostPhotoCommentRequestOnResult) {
		this.getPostPhotoCommentRequestOnResult = getPostPhotoCommentRequestOnResult;
	}

	String photoID;
	String comment;
	// パラメータ
	Map<String, String> params;

	/**
	 * The photo ID and the comment text are both sent as given.
	 */
	public PostPhotoCommentRequest(String photoID, String comment) {
		super(APIConstant.BASE_URL + "mlcphotocomment.njson");
		setListener(this, this);
		this.photoID = photoID;
		this.comment = comment;
		// Parameter values are captured here, so later changes in ParamUtil do not affect this
		// request.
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
		params.put("photo_id", photoID);
		params.put("comment", comment);
	}

	@Override
	public Map<String, String> getRequestParams() {
		return params;
	}

	@Override
	public void onPrerequisiteFail(BaseTypeRequest request, VolleyError error) {
		if (getPostPhotoCommentRequestOnResult != null)
			getPostPhotoCommentRequestOnResult.onPostPhotoCommentRequestResult(false,
					null);
	}

	@Override
	public void onFail(BaseTypeRequest request, Response response) {
		if (getPostPhotoCommentRequestOnResult != null) {
			getPostPhotoCommentRequestOnResult.onPostPhotoCommentRequestResult(false,
					null);
		}
	}

	@Override
	public void onSuccess(BaseTypeRequest request, Response<String> response) {
		handleResponse(response.responseObject);
	}

	private void handleResponse(String response) {

		try {
			JsonArray jsonArray = new JsonParser().parse(response)
					.getAsJsonArray();
			// Stays empty when the server returns an empty array, which still counts as success.
			String value = "";
			if (jsonArray.size() > 0) {
				JsonElement jsonelement = jsonArray.get(0);
				JsonObject jsonObject = jsonelement.getAsJsonObject();
				JsonElement titleElement = jsonObject.get("title");
				value = titleElement.getAsString();
				// The link value is read and then discarded. A missing "link" key therefore throws
				// NullPointerException and turns the reply into a failure, even when a title is
				// present.
				JsonElement linkElement = jsonObject.get("link");
				linkElement.getAsString();
			}

			if (getPostPhotoCommentRequestOnResult != null) {
				getPostPhotoCommentRequestOnResult.onPostPhotoCommentRequestResult(true,
						value);
			}

		} catch (JsonSyntaxException e) {
			if (getPostPhotoCommentRequestOnResult != null) {
				getPostPhotoCommentRequestOnResult.onPostPhotoCommentRequestResult(false,
						null);
			}
		} catch (RuntimeException e) {
			// Catches every other runtime error with the same failure result, including wrong JSON
			// shapes and the null-pointer case above.
			if (getPostPhotoCommentRequestOnResult != null) {
				getPostPhotoCommentRequestOnResult.onPostPhotoCommentRequestResult(false,
						null);
			}
		}
	}

	/**
	 * Switches the inherited request to POST.
	 */
	@Override
	public int getMethod() {
		return Request.Method.POST;
	}

	/**
	 * message is the server title on success and null on failure.
	 */
	public interface PostPhotoCommentRequestOnResult {
		void onPostPhotoCommentRequestResult(boolean isSuccess, String message);
	}
}
