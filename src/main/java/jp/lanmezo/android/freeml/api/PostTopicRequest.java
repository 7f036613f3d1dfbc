/*
 * Posts a new topic or a reply to the current mailing list, with optional file attachments,
 * through NetworkUtil's asynchronous client. execute builds multipart parameters from the stored
 * credentials and its own arguments, then sends them to post.json. The reply's first element is
 * parsed for a title, which becomes the success message. A network failure passes the raw reply
 * text, or an empty string, to the callback together with false.
 */
package jp.lanmezo.android.freeml.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import jp.lanmezo.android.freeml.util.ApplicationUtil;
import jp.lanmezo.android.freeml.util.DebugLog;
import jp.lanmezo.android.freeml.util.NetworkUtil;
import jp.lanmezo.android.freeml.util.ParamUtil;
import jp.lanmezo.android.freeml.util.Utils;

import org.apache.http.Header;

public class PostTopicRequest {

	/**
	 * Read inside the response handler, so set it before the reply arrives; when it is null,
	 * outcomes are dropped.
	 */
	private PostTopicRequestOnResult getPostTopicRequestOnResult;

	public void execute(final String inReplyTo, final String replyTo,
			final String subject,
			final String body, final List<String> attachUrlList) {
		// With no connectivity, execute returns immediately and no callback is made.
		if (!Utils.checkInternetConnectivity(ApplicationUtil.getContext()))
			return;

		ParamUtil paramUtil = ParamUtil.getParams();
		String ai = paramUtil.getAi();
		String au = paramUtil.getAu();
		String ak = paramUtil.getAk();
		String localPart = paramUtil.getLocalPart();

		// RequestParamsを作成
		RequestParams params = new RequestParams();

		params.add("ai", ai);
		params.add("au", au);
		params.add("ak", ak);
		// Each optional field is sent only when it is non-null, so null arguments are simply
		// absent from the request.
		if (localPart != null) {
			params.add("to", localPart);
		}
		if (inReplyTo != null) {
			params.add("in_reply_to", inReplyTo);
		}
		if (replyTo != null) {
			params.add("reply_to", replyTo);
		}
		if (subject != null) {
			params.add("subject", subject);
		}
		// An empty body is treated like a null one and left out.
		if (body != null) {
			if (body.length() > 0)
				params.add("body", body);
		}

		if (attachUrlList != null) {
			int size = attachUrlList.size();
			for (int i = 0; i < size; i++) {
				String path = attachUrlList.get(i);
				File file = new File(path);
				DebugLog.e(path + " | " + file.length());
				try {
					// Files are numbered from 1 by list position, so two paths give attachment1
					// and attachment2. A missing file is skipped after its stack trace prints, but
					// the index still advances, so later attachments keep their numbers.
					params.put("attachment" + (i + 1), file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}

		// リクエスト送信
		NetworkUtil.post("post.json", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						String responseString = new String(response);
						DebugLog.e("statusCode: " + statusCode + " content: "
								+ responseString);

						try {
							JsonArray jsonArray = new JsonParser().parse(
									responseString).getAsJsonArray();
							String value = "";
							// An empty reply array leaves value as "" and still reports success.
							if (jsonArray.size() > 0) {
								JsonElement jsonelement = jsonArray.get(0);
								JsonObject jsonObject = jsonelement
										.getAsJsonObject();
								JsonElement titleElement = jsonObject
										.get("title");
								value = titleElement.getAsString();
								// The link is read only as a presence check. A missing key throws,
								// and the reply ends in failure.
								JsonElement linkElement = jsonObject.get("link");
								linkElement.getAsString();
							}

							if (getPostTopicRequestOnResult != null) {
								getPostTopicRequestOnResult
										.onPostTopicRequestResult(true, value);
							}

						} catch (JsonSyntaxException e) {
							if (getPostTopicRequestOnResult != null) {
								getPostTopicRequestOnResult
										.onPostTopicRequestResult(false, null);
							}
						} catch (RuntimeException e) {
							if (getPostTopicRequestOnResult != null) {
								getPostTopicRequestOnResult
										.onPostTopicRequestResult(false, null);
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] response, Throwable throwable) {
						// Failure passes the reply text as the message, or "" when there is no
						// body, unlike the stamp handler, which passes null.
						String responseString = "";
						if (response != null) {
							responseString = new String(response);
							DebugLog.e("statusCode: " + statusCode + " content: "
									+ responseString);
						}
						if (getPostTopicRequestOnResult != null) {
							getPostTopicRequestOnResult
									.onPostTopicRequestResult(false,
											responseString);
						}
					}
				});
	}

	public void setPostTopicRequestOnResult(
			PostTopicRequestOnResult getPostTopicRequestOnResult) {
		this.getPostTopicRequestOnResult = getPostTopicRequestOnResult;
	}

	public interface PostTopicRequestOnResult {
		void onPostTopicRequestResult(boolean isSuccess, String message);
	}
}
