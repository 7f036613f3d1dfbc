/*
 * Static helpers for HTTP access through the Apache client and HttpURLConnection: fetching a text
 * body, a Drawable, raw bytes or a Bitmap, posting a multipart entity, and saving a download into
 * the "freeml_att" folder of external storage. The methods share no state, and each call opens and
 * releases its own connection. getJsonData and postMultiPart throw checked exceptions for statuses
 * of 400 or more. getByteArrayFromURL and getAttFileFromURL wrap every failure in a
 * RuntimeException. getImageByBitmap is built on getByteArrayFromURL.
 */
package jp.lanmezo.android.freeml.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import jp.lanmezo.android.freeml.common.Http403Exception;
import jp.lanmezo.android.freeml.util.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FreemlHttpClient {
    private static final String TAG = "FreemlHttpClient";


    /**
     * @fn    getJsonData
     * @brief 指定URLからレスポンス文字列を取得する
     * @param url
     * @return
     * @throws Exception
     */
    public static String getJsonData(String url) throws Exception {
        // A new client is created per call, so the timeouts set below apply only to this request.
        HttpClient httpClient = new DefaultHttpClient();
        HttpParams httpParams = httpClient.getParams();

        // -----------------------------------------------------------
        // 接続タイムアウト15秒に設定
        // -----------------------------------------------------------
        int connectionTimeoutMillis = 15000;
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeoutMillis);

        // -----------------------------------------------------------
        // レスポンスタイムアウト30秒に設定
        // -----------------------------------------------------------
        int responseTimeoutMillis = 30000;
        HttpConnectionParams.setSoTimeout(httpParams, responseTimeoutMillis);
        InputStream is = null;
        try {
            HttpGet httpGet = new HttpGet(url);
            HttpResponse response = httpClient.execute(httpGet);
            Logger.d(TAG, "URL:" + url);
            Logger.d(TAG, "status:" + response.getStatusLine().getStatusCode());

            // Any status below 400 counts as success and its body is read. Lines are joined
            // without separators, so "a\nb" comes back as "ab". InputStreamReader decodes with the
            // platform default charset.
            if (response.getStatusLine().getStatusCode() < 400) {
                is = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                return sb.toString();
            } else if (response.getStatusLine().getStatusCode() == 403) {
                throw new Http403Exception("api http 403 error");
            } else {
                Logger.d(TAG, "Exception:" + "statusCode:" + response.getStatusLine().getStatusCode());
                throw new Exception();
            }
        } finally {
            // Errors from close are swallowed, so they never replace the returned text or the
            // exception already being thrown.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    ;
                }
            }
        }

    }//endof getJsonData()

    /**
     * @fn   getImage()
     * @brief  指定URLからイメージを取得するメソッド
     * @param url
     * @return
     * @throws java.net.MalformedURLException
     * @throws java.io.IOException
     */
    public static Drawable getImage(String url) throws MalformedURLException, IOException {
        InputStream is = null;
        try {
            // The result of URL.getContent is cast to InputStream, so a content handler that
            // returns another type ends in ClassCastException. "src" is only the source name given
            // to Drawable.createFromStream.
            URL _url = new URL(url);
            is = (InputStream) _url.getContent();
            return Drawable.createFromStream(is, "src");
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    ;
                }
            }
        }

    }//endof getImage()

    /**
     * @fn  postMultiPart()
     * @breif multipartEntityを指定URLへPOSTする
     * @param multipartEntity
     * @param url
     * @return
     * @throws Exception
     */
    public static HttpEntity postMultiPart(MultipartEntity multipartEntity, String url)
            throws Exception {

        HttpPost httpPost = null;
        try {
            // リクエストの送信
            HttpClient httpClient = new DefaultHttpClient();
            httpPost = new HttpPost(url);
            httpPost.setEntity(multipartEntity);

            // レスポンスエンティティの取得
            HttpResponse response = httpClient.execute(httpPost);
            // A status of 400 or more is a plain Exception, as in getJsonData. The body is read
            // into memory here, since the abort below closes the connection it streams from.
            if (response.getStatusLine().getStatusCode() >= 400) {
                throw new Exception("api http " + response.getStatusLine().getStatusCode() + " error");
            }
            // A response without an entity returns null rather than an empty entity.
            return response.getEntity() != null ? new BufferedHttpEntity(response.getEntity()) : null;
        } finally {
            if (httpPost != null) {
                httpPost.abort();
            }
        }
    }//end of postMultiPart

    /**
     *
     * @fn getByteArrayFromURL
     * @brief URLからbyte[]を取得
     * @param urlString
     * @return
     */
    public static byte[] getByteArrayFromURL(String urlString) {
        // Stays null only when an exception occurs, and every exception is rethrown, so callers
        // never receive null.
        byte[] result = null;
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        ByteArrayOutputStream outputStream = null;
        try {
            // The body is read in 1024-byte chunks until read returns -1; a 2500-byte body takes
            // three full or partial reads.
            byte chunkBuffer[] = new byte[1024];
            int bytesRead = 0;
            urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
            // setUseCaches(true) lets an installed HTTP response cache answer the request.
            urlConnection.setUseCaches(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            in = urlConnection.getInputStream();
            outputStream = new ByteArrayOutputStream();
            while ((bytesRead = in.read(chunkBuffer)) != -1) {
                outputStream.write(chunkBuffer, 0, bytesRead);
            }
            result = outputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            // Checked and unchecked failures alike leave as RuntimeException with the cause
            // attached, so callers need no throws clause.
            throw new RuntimeException(e);
        } finally {
            // Cleanup disconnects first and then closes the streams. A failure here is also
            // rethrown as RuntimeException and takes the place of any exception already in flight.
            try {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (in != null) {
                    in.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
        return result;

    }// endof getByteArrayFromURL

    public static Bitmap getImageByBitmap(String urlString) {
        byte[] data = FreemlHttpClient.getByteArrayFromURL(urlString);
        // data is never null here, because getByteArrayFromURL throws instead.
        // BitmapFactory.decodeByteArray returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * @fn getAttFileFromURL
     * @breif URLからファイルを保存する
     * @param urlString
     * @throws Exception
     */
    public static void getAttFileFromURL(String urlString, String filename) throws Exception {
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        FileOutputStream fileOutputStream = null;
        try {
            byte chunkBuffer[] = new byte[1024];
            int bytesRead = 0;
            urlConnection = (HttpURLConnection) new URL(urlString).openConnection();

            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(true);
            urlConnection.connect();


            in = urlConnection.getInputStream();
            // The folder is created on demand; mkdir creates only this last directory level.
            File path = new File(Environment.getExternalStorageDirectory().getPath() + "/freeml_att");
            if (!path.exists()) {
                path.mkdir(); // ディレクトリがない場合作成する。
            }
            File file = new File(path, filename);
            // Canonical paths resolve ".." and links, so a name such as "../x" that would land
            // outside freeml_att fails this prefix test. Appending the separator also keeps a
            // sibling such as "freeml_att2" from passing. The IOException is wrapped as a
            // RuntimeException by the catch below.
            if (!file.getCanonicalPath().startsWith(path.getCanonicalPath() + File.separator)) {
                throw new IOException("invalid file name: " + filename);
            }

            // Passing false overwrites an existing file of the same name instead of appending to
            // it.
            fileOutputStream = new FileOutputStream(file, false);
            while ((bytesRead = in.read(chunkBuffer)) != -1) {
                fileOutputStream.write(chunkBuffer, 0, bytesRead);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The method declares Exception, yet every failure, including an invalid file name,
            // leaves as a RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        } finally {
            try {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (in != null) {
                    in.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }// endof getAttFileFromURL
}
