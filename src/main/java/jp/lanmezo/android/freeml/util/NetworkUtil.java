/*
 * Helpers for network access: isConnecting checks connectivity and, when offline, shows an error
 * dialog whose OK button closes the activity. post sends an asynchronous POST to a path under the
 * API base URL, and the handler passed in receives the response.
 */
package jp.lanmezo.android.freeml.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.constant.APIConstant;

public class NetworkUtil {
	
    public static String API_USER_ID = "";
    public static String API_USER_TOKEN = "";
    public static String API_ACCESS_KEY = "";
    public static String API_URL = "";
	
	
	/**
	 * Returns false at once while the dialog is still showing; callers must stop their own work,
	 * since finish happens only when OK is pressed.
	 */
	public static boolean isConnecting(final Activity mActivity)
	{
		if (!Utils.checkInternetConnectivity(mActivity)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(mActivity.getResources().getString(R.string.network_connection_error));

			builder.setPositiveButton(mActivity.getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mActivity.finish();
						}
					});

			builder.show();
			return false;
		}
		return true;
	}

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		AsyncHttpClient client = new AsyncHttpClient();
		// Timeout in milliseconds, here 30 seconds.
		client.setTimeout(30*1000);
		
		// url is a relative path appended to the base URL, so it must not repeat the host.
		String requestUrl = APIConstant.BASE_URL + url;

		DebugLog.e("requestUrl: "+requestUrl);
		client.post(requestUrl, params, responseHandler);
	}
	
}
