/*
 * Fetches the simple list of share-photo albums from the mlcalbums_simple.njson endpoint and
 * reports it through one registered callback. The constructor fixes the URL, registers this object
 * as both its success and failure listener, and builds the parameter map once; getRequestParams
 * hands out that same map. A network or prerequisite failure reports false with a null list.
 * onSuccess parses the response text into SharePhotoAlbumSimple items and reports true with them.
 * The callback must be set before a response arrives, because each report is skipped while it is
 * null.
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
import jp.lanmezo.android.freeml.vo.SharePhotoAlbumSimple;

public class GetSharePhotoAlbumListRequest extends GetTextRequest implements OnSuccessListener<String>, OnFailListener{
	/**
	 * Receiver of the single result report; while it is null, results are dropped without any
	 * report.
	 */
	private GetSharePhotoAlbumListRequestOnResult getSharePhotoAlbumListRequestOnResult;
	/**
	 * Filled by handleResponse and allocated once in the constructor, never cleared, so it holds
	 * one response's albums only as long as this object handles a single response.
	 */
	private ArrayList<SharePhotoAlbumSimple> list;
	Map<String, String> params;
	public interface GetSharePhotoAlbumListRequestOnResult{
		void onGetSharePhotoAlbumListRequestResult(
				boolean result,
				ArrayList<SharePhotoAlbumSimple> list
				);
	}
	public void setGetSharePhotoAlbumListRequestOnResult(
			GetSharePhotoAlbumListRequestOnResult getSharePhotoAlbumListRequestOnResult) {
		this.getSharePhotoAlbumListRequestOnResult = getSharePhotoAlbumListRequestOnResult;
	}
	public GetSharePhotoAlbumListRequest() {
		super(APIConstant.BASE_URL+ "mlcalbums_simple.njson");
		setListener(this, this);
		createParams();
		list = new ArrayList<SharePhotoAlbumSimple>();
	}

	/**
	 * Reads the four values from ParamUtil once, at construction time, so the map keeps the
	 * strings that were current then.
	 */
	private void createParams(){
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
		if(this.getSharePhotoAlbumListRequestOnResult != null){
			this.getSharePhotoAlbumListRequestOnResult.onGetSharePhotoAlbumListRequestResult(
					false,
					null
					);
		}

	}

	@Override
	public void onPrerequisiteFail(BaseTypeRequest request, VolleyError error) {
		if(this.getSharePhotoAlbumListRequestOnResult != null){
			this.getSharePhotoAlbumListRequestOnResult.onGetSharePhotoAlbumListRequestResult(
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
	 * Expects a JSON array whose first element holds an "album" array of objects, each with
	 * mlc_album_id and title; for example [{"album":[{"mlc_album_id":"7","title":"A"}]}] yields
	 * one item. An empty top-level array reports true with an empty list. A missing key makes get
	 * return null and throws NullPointerException, a non-array top level throws
	 * IllegalStateException, and malformed text throws JsonSyntaxException; all of these land in
	 * the catch blocks and report false with null.
	 */
	private void handleResponse(String message){
		try{
			JsonElement e = new JsonParser().parse(message);
			JsonArray topArray = e.getAsJsonArray();
			if( topArray.size() > 0 ){
				JsonObject dataObject = topArray.get(0).getAsJsonObject();
				JsonArray albumArray = dataObject.getAsJsonArray("album");
				for(int i = 0; i<albumArray.size();i++){
					SharePhotoAlbumSimple albumSimple = new SharePhotoAlbumSimple();
					JsonObject albumObject = albumArray.get(i).getAsJsonObject();
					albumSimple.setMlc_album_id(albumObject.get("mlc_album_id").getAsString());
					albumSimple.setTitle(albumObject.get("title").getAsString());
					list.add(albumSimple);
				}
			}
			if(this.getSharePhotoAlbumListRequestOnResult != null){
				this.getSharePhotoAlbumListRequestOnResult.onGetSharePhotoAlbumListRequestResult(
						true,
						list
						);
			}
		}catch(JsonSyntaxException ee){
			if(this.getSharePhotoAlbumListRequestOnResult != null){
				this.getSharePhotoAlbumListRequestOnResult.onGetSharePhotoAlbumListRequestResult(
						false,
						null
						);
			}
		}catch(RuntimeException ee){
			if(this.getSharePhotoAlbumListRequestOnResult != null){
				this.getSharePhotoAlbumListRequestOnResult.onGetSharePhotoAlbumListRequestResult(
						false,
						null
						);
			}
		}
	}

}
