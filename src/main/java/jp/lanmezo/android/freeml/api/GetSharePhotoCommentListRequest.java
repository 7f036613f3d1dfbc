/*
 * Fetches the comments on one shared photo from the mlcphotodetail.njson endpoint and reports them
 * as SharePhotoDetailsComment items through a registered callback. The constructor stores the
 * photo id, registers this object as its own success and failure listener, and builds the
 * parameter map, which getRequestParams returns unchanged. Both failure callbacks report false
 * with a null list. onSuccess passes the response text to handleResponse, which reports true with
 * the parsed list or false when parsing throws. Results reach the caller only if a callback has
 * been set before the response arrives.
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
import jp.lanmezo.android.freeml.vo.SharePhotoDetailsComment;

public class GetSharePhotoCommentListRequest extends GetTextRequest implements OnSuccessListener<String>, OnFailListener{
	private GetSharePhotoCommentListOnResult getSharePhotoCommentListOnResult;
	private ArrayList<SharePhotoDetailsComment> list;
	String photoID;
	Map<String, String> params;
	public interface GetSharePhotoCommentListOnResult{
		void onGetSharePhotoCommentListResult(
				boolean result, 
				ArrayList<SharePhotoDetailsComment> list
		);
	}
	public void setGetSharePhotoCommentListOnResult(
			GetSharePhotoCommentListOnResult getSharePhotoCommentListOnResult) {
		this.getSharePhotoCommentListOnResult = getSharePhotoCommentListOnResult;
	}
	public GetSharePhotoCommentListRequest(String photoID) {
		super(APIConstant.BASE_URL  + "mlcphotodetail.njson");
		setListener(this, this);
		// Assigned before createParams because that method reads photoID into photo_id; swapping
		// the two lines would send a null photo_id.
		this.photoID = photoID;
		createParams();
		list = new ArrayList<SharePhotoDetailsComment>();
	}
	private void createParams(){
		ParamUtil paramUtil = ParamUtil.getParams();
		String ai = paramUtil.getAi();
		String au = paramUtil.getAu();
		String ak = paramUtil.getAk();
		String localPart = paramUtil.getLocalPart();

		params = new HashMap<String, String>();
		// Fixed value sent with every request of this class, whereas the detail request to the
		// same endpoint sends no size.
		params.put("size", "s");
		params.put("ai", ai);
		params.put("au", au);
		params.put("ak", ak);
		params.put("local_part", localPart);
		params.put("photo_id", photoID);
	}

	@Override
	public Map<String, String> getRequestParams() {
		return params;
	}

	@Override
	public void onFail(BaseTypeRequest request, Response response) {
		if(this.getSharePhotoCommentListOnResult != null){
			this.getSharePhotoCommentListOnResult.onGetSharePhotoCommentListResult(
					false,
					null
				);
		}

	}

	@Override
	public void onPrerequisiteFail(BaseTypeRequest request, VolleyError error) {
		if(this.getSharePhotoCommentListOnResult != null){
			this.getSharePhotoCommentListOnResult.onGetSharePhotoCommentListResult(
					false,
					null
					);
		}

	}

	@Override
	public void onSuccess(BaseTypeRequest request, Response<String> response) {
		String message = response.responseObject;
		this.handleResponse(message);
	}

	/**
	 * Walks [0].user_comments.comments. Each comment object must have comment_nickname,
	 * insert_time, comment_body and a comment_image object with prof_file_name. Otherwise the
	 * resulting NullPointerException turns the whole response into a false report, and no partial
	 * list is reported.
	 */
	private void handleResponse(String message){
		try{
			JsonElement e = new JsonParser().parse(message);
			JsonArray topArray = e.getAsJsonArray();
			// An empty top-level array skips parsing and still reports true with an empty list.
			if(topArray.size() > 0){
				JsonObject dataObject = topArray.get(0).getAsJsonObject();
				JsonObject user_comments = dataObject.getAsJsonObject("user_comments");
				JsonArray commentsArray = user_comments.getAsJsonArray("comments");
				for(int i = 0;i<commentsArray.size();i++){
					SharePhotoDetailsComment result = new SharePhotoDetailsComment();
					JsonObject comment = commentsArray.get(i).getAsJsonObject();
					result.setComment_nickname(comment.get("comment_nickname").getAsString());
					result.setInsert_time(comment.get("insert_time").getAsString());
					result.setComment_body(comment.get("comment_body").getAsString());

					// The profile file name sits one level deeper, inside comment_image, not on
					// the comment itself.
					JsonObject comment_image = comment.getAsJsonObject("comment_image");
					result.setProf_file_name(comment_image.get("prof_file_name").getAsString());

					list.add(result);
				}
			}
			if(this.getSharePhotoCommentListOnResult != null){
				this.getSharePhotoCommentListOnResult.onGetSharePhotoCommentListResult(
						true,
						list
						);
			}
		}catch(JsonSyntaxException ee){
			if(this.getSharePhotoCommentListOnResult != null){
				this.getSharePhotoCommentListOnResult.onGetSharePhotoCommentListResult(
						false,
						null
						);
			}
		}catch(RuntimeException ee){
			if(this.getSharePhotoCommentListOnResult != null){
				this.getSharePhotoCommentListOnResult.onGetSharePhotoCommentListResult(
						false,
						null
						);
			}
		}
	}
}
