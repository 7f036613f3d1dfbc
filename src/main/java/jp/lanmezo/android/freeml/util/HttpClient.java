/*
 * Downloads a URL with a blocking GET and returns the whole body as bytes; getImage decodes those
 * bytes into a Bitmap. Failures are printed and rethrown wrapped in RuntimeException, so callers
 * get an exception, not null, on a network error.
 */
package jp.lanmezo.android.freeml.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient {
	public static byte[] getByteArrayFromURL(String url) {
		HttpURLConnection urlConnection = null;
		InputStream inputStream = null;
		ByteArrayOutputStream bout = null;
		
		try {
			byte[] buf = new byte[1024];
			urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setUseCaches(true);
			urlConnection.connect();
			
			inputStream = urlConnection.getInputStream();
			bout = new ByteArrayOutputStream();
			int iVal = 0;
			// Each read fills at most 1024 bytes, and -1 marks the end of the stream, so a
			// 2500-byte body arrives in several chunks that are appended in order.
			while ((iVal = inputStream.read(buf)) != -1) {
				bout.write(buf, 0, iVal);
			}
			
			return bout.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		
		} finally {
			try {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				if (inputStream != null) {
					inputStream.close();
				}
				if(bout != null){
					bout.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
	}
	
	public static Bitmap getImage(String url) {
		byte[] temp = getByteArrayFromURL(url);
		// decodeByteArray returns null when the bytes are not a decodable image, so callers must
		// handle a null Bitmap.
		return BitmapFactory.decodeByteArray(temp, 0 , temp.length);
	}
}
