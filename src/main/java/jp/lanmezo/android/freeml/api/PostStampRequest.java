/*
 * Posts a stamp message to the current mailing list through NetworkUtil's asynchronous client, not
 * through the Volley-based request classes. execute builds a bracketed stamp body, sends it to
 * stamppost.jsonp and passes the raw reply text to the result callback.
 */
package jp.lanmezo.android.freeml.api;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import jp.lanmezo.android.freeml.util.ApplicationUtil;
import jp.lanmezo.android.freeml.util.DebugLog;
import jp.lanmezo.android.freeml.util.NetworkUtil;
import jp.lanmezo.android.freeml.util.ParamUtil;
import jp.lanmezo.android.freeml.util.Utils;

import org.apache.http.Header;

public class PostStampRequest {

	/**
	 * Read inside the response handler when the reply arrives, so set it before calling execute.
	 */
	private PostStampRequestOnResult getPostStampRequestOnResult;
	private String result;

	public void execute(final int packageID, final String stampID) {
		// Without connectivity, execute returns at once and the callback is never called.
		if (!Utils.checkInternetConnectivity(ApplicationUtil.getContext()))
			return;

		ParamUtil paramUtil = ParamUtil.getParams();
		String ai = paramUtil.getAi();
		String au = paramUtil.getAu();
		String ak = paramUtil.getAk();
		String localPart = paramUtil.getLocalPart();

		// For packageID 12 and stampID "5", the body is "[stamp:12:5.png]".
		String body = "[" + "stamp:" + packageID + ":" + stampID + ".png" + "]";

		// RequestParamsを作成
		RequestParams params = new RequestParams();
		params.add("ai", ai);
		params.add("au", au);
		params.add("ak", ak);
		// The mailing list local part is sent as the "to" field.
		params.add("to", localPart);
		params.add("body", body);

		// リクエスト送信
		NetworkUtil.post("stamppost.jsonp", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						// The raw reply is passed on as the success message without any parsing.
						String responseString = new String(response);
						DebugLog.e("statusCode: " + statusCode + " content: "
								+ responseString);
						if (getPostStampRequestOnResult != null) {
							getPostStampRequestOnResult
									.onPostStampRequestResult(true,
											responseString);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] response, Throwable throwable) {
						// The failure body may be null and is only logged; the callback always
						// receives false and null.
						if (response != null) {
							DebugLog.e("statusCode: " + statusCode + " content: "
									+ (new String(response)));
						}
						if (getPostStampRequestOnResult != null) {
							getPostStampRequestOnResult
									.onPostStampRequestResult(false, null);
						}
					}
				});
	}

	public void setPostStampRequestOnResult(
			PostStampRequestOnResult getPostStampRequestOnResult) {
		this.getPostStampRequestOnResult = getPostStampRequestOnResult;
	}

	public interface PostStampRequestOnResult {
		void onPostStampRequestResult(boolean isSuccess, String message);
	}
}
