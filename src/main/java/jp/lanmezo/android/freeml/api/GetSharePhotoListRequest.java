/*
 * Fetches one page of photos in a shared album from the mlcphotos.njson endpoint and reports them
 * as SharePhoto items through a registered callback. The constructor stores the album id and page,
 * registers this object as its own success and failure listener, and builds the parameter map that
 * getRequestParams returns. Both failure callbacks report false with a null list. onSuccess hands
 * the response text to handleResponse, which reports true with the parsed photos, or false if any
 * item cannot be read.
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
import jp.lanmezo.android.freeml.vo.SharePhoto;

public class GetSharePhotoListRequest extends GetTextRequest implements OnSuccessListener<String>, OnFailListener{
	private GetSharePhotoListRequestOnResult getSharePhotoListRequestOnResult;
	/**
	 * Appended to by handleResponse and never cleared, so it reflects one response only while each
	 * object handles a single response.
	 */
	private ArrayList<SharePhoto> list;
	String albumID;
	/**
	 * Kept as text and sent unchanged, unlike the int page of the default-album request, which is
	 * converted with String.valueOf.
	 */
	String page;
	Map<String, String> params;
	public interface GetSharePhotoListRequestOnResult{
		void onGetSharePhotoListRequestResult(
				boolean result, 
				ArrayList<SharePhoto> list
				);
	}
	public void setGetSharePhotoListRequestOnResult(
			GetSharePhotoListRequestOnResult getSharePhotoListRequestOnResult) {
		this.getSharePhotoListRequestOnResult = getSharePhotoListRequestOnResult;
	}
	public GetSharePhotoListRequest(String albumID,String page) {
		super(APIConstant.BASE_URL +  "mlcphotos.njson");
		setListener(this, this);
		// Both fields are assigned before createParams, which copies them into album_id and page;
		// calling it first would send nulls.
		this.albumID = albumID;
		this.page = page;
		createParams();
		list = new ArrayList<SharePhoto>();
	}
	private void createParams(){
		ParamUtil paramUtil = ParamUtil.getParams();
		String ai = paramUtil.getAi();
		String au = paramUtil.getAu();
		String ak = paramUtil.getAk();
		String localPart = paramUtil.getLocalPart();

		params = new HashMap<String, String>();
		// Size code "m" here, where the comment-list request sends "s".
		params.put("size", "m");
		params.put("ai", ai);
		params.put("au", au);
		params.put("ak", ak);
		params.put("local_part", localPart);
		params.put("album_id", albumID);
		params.put("page", page);
	}

	@Override
	public Map<String, String> getRequestParams() {
		return params;
	}

	@Override
	public void onFail(BaseTypeRequest request, Response response) {
		if(this.getSharePhotoListRequestOnResult != null){
			this.getSharePhotoListRequestOnResult.onGetSharePhotoListRequestResult(
					false,
					null
					);
		}

	}

	@Override
	public void onPrerequisiteFail(BaseTypeRequest request, VolleyError error) {
		if(this.getSharePhotoListRequestOnResult != null){
			this.getSharePhotoListRequestOnResult.onGetSharePhotoListRequestResult(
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
	 * Expects [0].photo to be an array of photo objects. An empty top-level array, or an empty
	 * photo array, reports true with an empty list.
	 */
	private void handleResponse(String message){
		try{
			JsonElement e = new JsonParser().parse(message);
			JsonArray topArray = e.getAsJsonArray();
			if( topArray.size() > 0 ){
				JsonObject dataObject = topArray.get(0).getAsJsonObject();
				JsonArray photoArray = dataObject.getAsJsonArray("photo");
				for(int i = 0; i<photoArray.size();i++){
					SharePhoto photo = new SharePhoto();
					JsonObject photoObject = photoArray.get(i).getAsJsonObject();
					photo.setMlc_photo_id(photoObject.get("mlc_photo_id").getAsString());
					photo.setTitle(photoObject.get("title").getAsString());
					photo.setComment_count(photoObject.get("comment_count").getAsString());
					photo.setInsert_time(photoObject.get("insert_time").getAsString());
					photo.setNickname(photoObject.get("nickname").getAsString());

					// Image dimensions come from the nested image object and stay strings; for
					// example a width of 640 is stored as "640". A photo with no image object
					// throws, and the whole page is reported as false.
					JsonObject imageObject = photoObject.getAsJsonObject("image");
					photo.setFile_name(imageObject.get("file_name").getAsString());
					photo.setHeight(imageObject.get("height").getAsString());
					photo.setWidth(imageObject.get("width").getAsString());

					list.add(photo);
				}
			}
			if(this.getSharePhotoListRequestOnResult != null){
				this.getSharePhotoListRequestOnResult.onGetSharePhotoListRequestResult(
						true,
						list
						);
			}
		}catch(JsonSyntaxException ee){
			if(this.getSharePhotoListRequestOnResult != null){
				this.getSharePhotoListRequestOnResult.onGetSharePhotoListRequestResult(
						false,
						null
						);
			}
		}catch(RuntimeException ee){
			if(this.getSharePhotoListRequestOnResult != null){
				this.getSharePhotoListRequestOnResult.onGetSharePhotoListRequestResult(
						false,
						null
						);
			}
		}
	}
}
