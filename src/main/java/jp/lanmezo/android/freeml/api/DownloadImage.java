/*
 * Downloads a file over HTTP and stores it under a "freeml_att" folder in external storage, then
 * reports the outcome through DownloadImageOnResult. The constructor fixes the target file from
 * the URL's last path segment. excecuteRequest skips the network and reports success at once when
 * that file already exists; otherwise it lets the base request run. Success and failure callbacks
 * come back to this same object, which either writes the bytes to the target file or reports false
 * with a null file. The result listener has to be set before the request executes, because a
 * stored file is reported synchronously inside excecuteRequest.
 */
package jp.lanmezo.android.freeml.api;

import android.os.Environment;

import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.lanmezo.android.freeml.common.api.GetBinaryRequest;
import jp.lanmezo.android.freeml.common.api.volley.Response.Response;
import jp.lanmezo.android.freeml.common.api.volley.callback.OnFailListener;
import jp.lanmezo.android.freeml.common.api.volley.callback.OnSuccessListener;
import jp.lanmezo.android.freeml.common.api.volley.request.BaseTypeRequest;
import jp.lanmezo.android.freeml.util.ParamUtil;

/**
 * 画像をダウンロードして/freeml_attに保存するリクエスト
 */
public class DownloadImage extends GetBinaryRequest implements OnFailListener, OnSuccessListener<byte[]> {
    /**
     * Optional receiver of the outcome. Every report path checks it for null, so results are
     * dropped quietly when none was set.
     */
    private DownloadImageOnResult downloadImageOnResult;

    /**
     * Target file derived in the constructor. It also serves as the cache key checked in
     * excecuteRequest, so two URLs that end in the same file name share one stored file.
     */
    File file;

    public interface DownloadImageOnResult {
        void onDownloadImageResult(boolean success, File bitmap);
    }//end interface

    /**
     * @fn   setDownloadImageOnResult()
     * @brief DownloadImageの結果を受け取るクラスをセットしてもらう
     * @param downloadImageOnResult
     */
    public void setDownloadImageOnResult(DownloadImageOnResult downloadImageOnResult) {
        this.downloadImageOnResult = downloadImageOnResult;
    }//endof setDownloadImageOnResult()

    /**
     * @fn DownloadImage
     * @brief コンストラクタ
     * @param url
     */
    public DownloadImage(String url) {
        super(url);
        // リクエスト処理を自身がリスナなのでこのクラスを渡す
        setListener(this, this);

        // Runs in the constructor so that the file is known before excecuteRequest checks whether
        // it exists.
        initFile(url);
    }//endof DownloadImage()

    private void initFile(String url) {
        File path = new File(Environment.getExternalStorageDirectory().getPath() + "/freeml_att");
        if (!path.exists()) {
            path.mkdir(); // ディレクトリがない場合作成する。
        }
        // urlの最後のスラッシュからあとを取得
        // 　例：http://sample.example/aaa.png　＝＞　aaa.png
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        file = new File(path, fileName);
    }//endof initFile()

    /**
     * @fn getRequestParams()
     * @brief リクエストパラメータをセット
     * @return
     */
    @Override
    public Map<String, String> getRequestParams() {
        // The ai, au and ak values are read from the shared ParamUtil on each call, so later
        // requests pick up any change to them.
        Map<String, String> params = new HashMap<>();
        ParamUtil param = ParamUtil.getParams();
        String ai = param.getAi();
        String au = param.getAu();
        String ak = param.getAk();

        params.put("ai", ai);
        params.put("au", au);
        params.put("ak", ak);

        return params;
    }//endof getRequestParams()

    @Override
    protected BaseTypeRequest excecuteRequest() {
        // ファイルがあったら通信しない(厳密には保存したものだが)
        if (file.exists()) {
            if (downloadImageOnResult != null)//nullでなければ
                downloadImageOnResult.onDownloadImageResult(true, file);
            // Returning null means no network request is started; the listener has already
            // received success with the existing file.
            return null;
        } else {
            return super.excecuteRequest();
        }
    }

    @Override
    public void onFail(BaseTypeRequest originRequest,
                       Response response) {
        if (downloadImageOnResult != null)//nullでなければ
            downloadImageOnResult.onDownloadImageResult(false, null);
    }//endof onFail()



    @Override
    public void onPrerequisiteFail(BaseTypeRequest originRequest,
                                   VolleyError prereqisiteError) {
        if (downloadImageOnResult != null)//nullでなければ
            downloadImageOnResult.onDownloadImageResult(false, null);
    }//endof onPrerequisiteFail()



    @Override
    public void onSuccess(BaseTypeRequest baseRequest,
                          Response<byte[]> response) {

        // An IOException while writing turns a successful download into a false result with a null
        // file.
        try {

            //ファイル保存
            saveByteToFile(response.responseObject, file);

            if (downloadImageOnResult != null)//nullでなければ
                downloadImageOnResult.onDownloadImageResult(true, file);


        } catch (IOException e) {
            if (downloadImageOnResult != null)//nullでなければ
                downloadImageOnResult.onDownloadImageResult(false, null);
        }


    }//endof  onSuccess()

    /**
     * @fn	saveByteToFile()
     * @brief   ファイル書き込み処理　（レスポンスがbyte[]の場合）
     * @param response
     * @param file
     */
    private void saveByteToFile(byte[] response, File file) throws IOException {
        // The old file is deleted before the stream is opened, so a stale copy is gone even if
        // opening then fails.
        if (file.exists()) {
            file.delete();
        }
        // 書き込み処理
        FileOutputStream fos = new FileOutputStream(file.getPath());
        try {
            fos.write(response);
        } finally {
            // Closing in finally releases the file handle even when write throws, and the
            // IOException still propagates to onSuccess.
            fos.close();
        }
    }//end of saveByteToFile()
}//endof class
