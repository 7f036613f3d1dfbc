/*
 * Fetches the full detail of one shared photo from the mlcphotodetail.njson endpoint and reports
 * it as a list holding at most one SharePhotoDetail. The constructor stores the photo id,
 * registers this object as its own success and failure listener, and builds the parameter map that
 * getRequestParams returns. handleResponse copies fields from the response's contents object and
 * its nested user, prev_image, next_image, page and image objects into the detail, then reports
 * true. Any missing or wrong-typed field reports false with null instead. Parsing exceptions are
 * printed as stack traces before the failure is reported.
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
import jp.lanmezo.android.freeml.vo.SharePhotoDetail;

public class GetSharePhotoDetailsRequest extends GetTextRequest implements OnSuccessListener<String>, OnFailListener{
	private GetSharePhotoDetailsRequestOnResult getSharePhotoDetailsRequestOnResult;
	/**
	 * Holds zero or one detail, because handleResponse adds one only when the top array is
	 * non-empty.
	 */
	private ArrayList<SharePhotoDetail> list;
	String photoID;
	Map<String, String> params;
	public interface GetSharePhotoDetailsRequestOnResult{
		void onGetSharePhotoDetailsRequestResult(
				boolean result, 
				ArrayList<SharePhotoDetail> list
				);
	}
	public void setGetSharePhotoDetailsRequestOnResult(
			GetSharePhotoDetailsRequestOnResult getSharePhotoDetailsRequestOnResult) {
		this.getSharePhotoDetailsRequestOnResult = getSharePhotoDetailsRequestOnResult;
	}
	public GetSharePhotoDetailsRequest(String photoID) {
		super(APIConstant.BASE_URL +  "mlcphotodetail.njson");
		setListener(this, this);
		// Assigned before createParams, which copies photoID into the photo_id parameter;
		// reversing the order would send null.
		this.photoID = photoID;
		createParams();
		list = new ArrayList<SharePhotoDetail>();
	}
	private void createParams(){
		ParamUtil paramUtil = ParamUtil.getParams();
		String ai = paramUtil.getAi();
		String au = paramUtil.getAu();
		String ak = paramUtil.getAk();
		String localPart = paramUtil.getLocalPart();

		// No size parameter is put here, unlike the comment-list request to the same endpoint.
		params = new HashMap<String, String>();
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
		if(this.getSharePhotoDetailsRequestOnResult != null){
			this.getSharePhotoDetailsRequestOnResult.onGetSharePhotoDetailsRequestResult(
					false,
					null
					);
		}

	}

	@Override
	public void onPrerequisiteFail(BaseTypeRequest request, VolleyError error) {
		if(this.getSharePhotoDetailsRequestOnResult != null){
			this.getSharePhotoDetailsRequestOnResult.onGetSharePhotoDetailsRequestResult(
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
	 * Only the first element of the top-level array is read and any further elements are ignored,
	 * so [] reports true with an empty list and [{"contents":{...}}] reports a list of size one.
	 */
	private void handleResponse(String message){
		try{
			JsonElement e = new JsonParser().parse(message);
			JsonArray topArray = e.getAsJsonArray();
			if( topArray.size() > 0 ){
				JsonObject rootObject = topArray.get(0).getAsJsonObject();
				JsonObject contentsObject = rootObject.getAsJsonObject("contents");
				SharePhotoDetail detail = new SharePhotoDetail();
				// Every field is read with getAsString, so a numeric JSON value such as a
				// comment_count of 5 arrives as "5". A JSON null or a missing key throws, and the
				// whole detail is discarded.
				detail.setMlc_album_id(contentsObject.get("mlc_album_id").getAsString());
				detail.setMlc_photo_id(contentsObject.get("mlc_photo_id").getAsString());
				detail.setMlc_icon_s(contentsObject.get("mlc_icon_s").getAsString());
				detail.setMlc_photo_name(contentsObject.get("mlc_photo_name").getAsString());
				detail.setDescription(contentsObject.get("description").getAsString());
				detail.setComment_count(contentsObject.get("comment_count").getAsString());
				detail.setTags(contentsObject.get("tags").getAsString());
				detail.setInsert_time(contentsObject.get("insert_time").getAsString());

				JsonObject userObject = contentsObject.getAsJsonObject("user");
				detail.setUser_id(userObject.get("user_id").getAsString());
				detail.setNickname(userObject.get("nickname").getAsString());
				detail.setUsericon(userObject.get("icon").getAsString());

				// prev_image and next_image must both be present objects. getAsJsonObject on a
				// missing key returns null and the following get throws, so a response without
				// either of them is reported as false.
				JsonObject prev_imageObject = contentsObject.getAsJsonObject("prev_image");
				detail.setPrev_mlc_photo_id(prev_imageObject.get("mlc_photo_id").getAsString());

				JsonObject next_imageObject = contentsObject.getAsJsonObject("next_image");
				detail.setNext_mlc_photo_id(next_imageObject.get("mlc_photo_id").getAsString());

				JsonObject pageObject = contentsObject.getAsJsonObject("page");
				detail.setPrev_pageCount(pageObject.get("prev_page").getAsString());
				detail.setNext_pageCount(pageObject.get("next_page").getAsString());

				JsonObject imageObject = contentsObject.getAsJsonObject("image");
				// Only the "l" entry of image is read for file_name, height, width and size;
				// original_image is a sibling of l inside image, not a child of l.
				JsonObject lObject = imageObject.getAsJsonObject("l");
				detail.setFile_name(lObject.get("file_name").getAsString());
				detail.setHeight(lObject.get("height").getAsString());
				detail.setWidth(lObject.get("width").getAsString());
				detail.setSize(lObject.get("size").getAsString());

				JsonObject original_imageObject = imageObject.getAsJsonObject("original_image");
				detail.setOriginal_image(original_imageObject.get("original_file_name").getAsString());
				detail.setOriginal_image_height(original_imageObject.get("original_height").getAsString());
				detail.setOriginal_image_width(original_imageObject.get("original_width").getAsString());
				detail.setOriginal_image_size(original_imageObject.get("original_size").getAsString());

				list.add(detail);
			}
			if(this.getSharePhotoDetailsRequestOnResult != null){
				this.getSharePhotoDetailsRequestOnResult.onGetSharePhotoDetailsRequestResult(
						true,
						list
						);
			}
		}catch(JsonSyntaxException ee){
			// Printed before reporting so that the cause of the parse failure shows in the log;
			// the listener itself receives no error detail.
			ee.printStackTrace();
			if(this.getSharePhotoDetailsRequestOnResult != null){
				this.getSharePhotoDetailsRequestOnResult.onGetSharePhotoDetailsRequestResult(
						false,
						null
						);
			}
		}catch(RuntimeException ee){
			ee.printStackTrace();
			if(this.getSharePhotoDetailsRequestOnResult != null){
				this.getSharePhotoDetailsRequestOnResult.onGetSharePhotoDetailsRequestResult(
						false,
						null
						);
			}
		}
	}
}
