/*
 * Fetches one page of share-photo albums from the mlcalbums.njson endpoint, together with the
 * default album's id and title and a share-rule code, and reports them as one
 * SharePhotoAlbumListWithDefault. The constructor stores the page, registers this object as its
 * own success and failure listener, and builds the parameter map that getRequestParams returns.
 * Pulling each field out of the response's first object is left to JsonParserUtils; this class
 * only fills albumData and reports it. Failures from the network, the prerequisite check or
 * parsing report false with null.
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
import jp.lanmezo.android.freeml.util.JsonParserUtils;
import jp.lanmezo.android.freeml.util.ParamUtil;
import jp.lanmezo.android.freeml.vo.SharePhotoAlbumListWithDefault;

public class GetSharePhotoDefaultRequest extends GetTextRequest implements OnSuccessListener<String>, OnFailListener{
	private GetSharePhotoDefaultRequestOnResult getSharePhotoDefaultRequestOnResult;
	/**
	 * Created empty in the constructor and filled in place; the same object is the one reported on
	 * success.
	 */
	private SharePhotoAlbumListWithDefault albumData;
	Map<String, String> params;
	int page;
	public interface GetSharePhotoDefaultRequestOnResult{
		void onGetSharePhotoDefaultRequestResult(
				boolean result,
				SharePhotoAlbumListWithDefault list
				);
	}
	public void setGetSharePhotoDefaultRequestOnResult(
			GetSharePhotoDefaultRequestOnResult getSharePhotoDefaultRequestOnResult) {
		this.getSharePhotoDefaultRequestOnResult = getSharePhotoDefaultRequestOnResult;
	}
	public GetSharePhotoDefaultRequest(int page) {
		super(APIConstant.BASE_URL+ "mlcalbums.njson");
		setListener(this, this);
		// Set before createParams so the page parameter carries it; for example page 3 is sent as
		// "3" via String.valueOf.
		this.page = page;
		createParams();
		albumData = new SharePhotoAlbumListWithDefault();
	}
	private void createParams(){
		ParamUtil paramUtil = ParamUtil.getParams();
		String ai = paramUtil.getAi();
		String au = paramUtil.getAu();
		String ak = paramUtil.getAk();
		String localPart = paramUtil.getLocalPart();

		params = new HashMap<String, String>();
		params.put("size", "s");
		params.put("ai", ai);
		params.put("au", au);
		params.put("ak", ak);
		params.put("local_part", localPart);
		params.put("page", String.valueOf(page));
	}
	@Override
	public Map<String, String> getRequestParams() {
		return params;
	}
	@Override
	public void onFail(BaseTypeRequest request, Response response) {
		if(this.getSharePhotoDefaultRequestOnResult != null){
			this.getSharePhotoDefaultRequestOnResult.onGetSharePhotoDefaultRequestResult(
					false,
					null
					);
		}

	}

	@Override
	public void onPrerequisiteFail(BaseTypeRequest request, VolleyError error) {
		if(this.getSharePhotoDefaultRequestOnResult != null){
			this.getSharePhotoDefaultRequestOnResult.onGetSharePhotoDefaultRequestResult(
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
	 * Requires the top level to be a JSON array, otherwise getAsJsonArray throws
	 * IllegalStateException, and requires its first element to be an object. An empty array skips
	 * filling and still reports true.
	 */
	private void handleResponse(String message){
		try{
			JsonElement e = new JsonParser().parse(message);
			JsonArray topArray = e.getAsJsonArray();
			if( topArray.size() > 0 ){
				JsonObject rootObject = topArray.get(0).getAsJsonObject();
				// JsonParserUtils catches its own parse errors, so these calls do not fail; an
				// unexpected shape above maps to failure below.
				albumData.setAlbumList(JsonParserUtils.getAlbumList(rootObject));

				String defaultAlbumId = JsonParserUtils.getDefaultAlbumId(rootObject);
				albumData.setDefaultMlcAlbumId(defaultAlbumId);
				
				String defaultTitle = JsonParserUtils.getDefaultTitle(rootObject);
				albumData.setDefaultTitle(defaultTitle);
				
				albumData.setShareRuleCode(JsonParserUtils.getShareRuleCode(rootObject));
			}
			// Reached even when the if block was skipped, so a true result does not guarantee that
			// any field of albumData was set.
			if(this.getSharePhotoDefaultRequestOnResult != null){
				this.getSharePhotoDefaultRequestOnResult.onGetSharePhotoDefaultRequestResult(
						true,
						albumData
						);
			}
		}catch(JsonSyntaxException ee){
			if(this.getSharePhotoDefaultRequestOnResult != null){
				this.getSharePhotoDefaultRequestOnResult.onGetSharePhotoDefaultRequestResult(
						false,
						null
						);
			}
		}catch(RuntimeException ee){
			if(this.getSharePhotoDefaultRequestOnResult != null){
				this.getSharePhotoDefaultRequestOnResult.onGetSharePhotoDefaultRequestResult(
						false,
						null
						);
			}
		}
	}
}
