/*
 * Downloads images from URLs into a cache under external storage or a caller-given directory,
 * reads them back as bitmaps, prunes and deletes cache folders, and saves photos to a folder
 * registered with the gallery. Every cache path is built the same way: a root, then
 * getSubDirPath's joined subfolders, then the URL's last path segment from getFileName. As a
 * result, saveFile, getFile, exists and getSaveFilePath agree on where a URL's file lives. A
 * download is skipped when a file already exists at its path. removeOldFolder only acts while the
 * dotted cache root does not exist yet, so it must run before anything creates that root.
 */
package jp.lanmezo.android.freeml.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

/**
 * 画像の保存・キャッシュを管理するユーティリティークラス
 */
public class ImageManager {
	private static final String TAG = "ImageManager";
	private static final String APPLICATION_NAME = "freeml";

	/**
	 * Cache root; the leading dot follows the usual convention for a hidden folder. All constant
	 * paths here are computed once from the external storage directory when the class loads.
	 */
	private static final String SD_FILEPATH =
		Environment.getExternalStorageDirectory().toString() + "/."+APPLICATION_NAME;
	/**
	 * Folder where saveTheImage writes photos; unlike the cache root it has no leading dot.
	 */
	private static final String SD_FILEPATH_SAV =
		Environment.getExternalStorageDirectory().toString() + "/"+APPLICATION_NAME;

	// 以前のキャッシュのフォルダパス
	private static final String SD_FILEPATH_OLD =
		Environment.getExternalStorageDirectory().toString() + "/"+APPLICATION_NAME;
	private static final String SD_FILEPATH_ATT_OLD =
		Environment.getExternalStorageDirectory().toString() + "/"+APPLICATION_NAME+"_att";
	private static final String SD_FILEPATH_TMP_OLD =
		Environment.getExternalStorageDirectory().toString() + "/"+APPLICATION_NAME+"_tmp";

	/**
	 * Single subfolder that every PhotoDetail wrapper below passes.
	 */
	private static final String PHOTO_DETAIL = "photodetail";

	/**
	 * URLからファイル名を取得する
	 * @param url
	 * @return
	 */
	public static String getFileName(String url) {
    	return Pattern.compile("^https?://.+/").matcher(url).replaceAll("");
	}

	/**
	 * 共通部分のファイル名を設定して返す
	 * @param multiImgSize
	 * @return
	 */
	public static String getPrefix(String[] multiImgSize) {
		// Each entry adds itself plus an underscore, and a null entry adds only an underscore, so
		// {"100", null, "s"} gives "100__s_". A null or empty array returns null rather than an
		// empty string.
		String prefix = "";
		if (multiImgSize != null && multiImgSize.length>0) {
			for (int i=0;i<multiImgSize.length; i++) {
				if (multiImgSize[i]!=null) {
					prefix += (multiImgSize[i] + "_");
				}
				else {
					prefix += "_";
				}
			}
		}
		else
			return null;

		return prefix;
	}

	/**
	 * サブフォルダパスを取得する
	 * @param subDirs
	 * @return
	 */
	public static String getSubDirPath(String[] subDirs) {
		// Non-null entries are joined, each with a trailing slash, so {"a", null, "b"} gives
		// "a/b/". A null or empty array returns null, and an array of only nulls returns "".
		// getSaveFilePath, saveFile, getFile and exists treat both results as no subfolder.
		String path = "";
		if (subDirs != null && subDirs.length>0) {
			for (int i=0;i<subDirs.length; i++) {
				if (subDirs[i]!=null) {
					path += (subDirs[i] + "/");
				}
			}
		} else
			return null;

		return path;
	}

	/**
	 * 外部キャッシュのサブディレクトリを作成する
	 * @param subDirs
	 */
	public static void makeSubDir(String[] subDirs) {
		try {
		    //パス指定
	    	File dirs = new File(SD_FILEPATH);
			if (!dirs.exists()) {
				dirs.mkdirs();
				Log.d(TAG,dirs.toString() + " create");
			}
			if (subDirs != null && subDirs.length>0) {
				String fullPath = SD_FILEPATH;
				// Subfolders are nested, not siblings: {"a","b"} creates root/a and then root/a/b.
				// Null or empty entries are skipped without breaking the chain, and any exception
				// is printed and swallowed.
				for (int i=0; i<subDirs.length; i++) {
					if (subDirs[i]!=null && subDirs[i].length()>0) {
						fullPath += ("/" + subDirs[i]);
						File subDir = new File(fullPath);
						if (!subDir.exists()) {
							subDir.mkdirs();
							Log.d(TAG,subDir.toString() + " create");
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 以前のキャッシュのフォルダを消す
	 */
	public static void removeOldFolder() {
		try {
		    //パス指定 ドットからスタートする方に変わっているかどうか
	    	File dirs = new File(SD_FILEPATH);
			// Once the dotted root exists, the old folders are never touched again. Any earlier
			// call that creates the root, such as makeSubDir or saveFile, prevents this cleanup.
			if (dirs.exists()) {
				return;
			}

		    //パス指定
	    	File oldDirs1 = new File(SD_FILEPATH_OLD);
			// The old cache folder is now the folder saveTheImage saves the user's photos in, so it
			// is kept.
			if (oldDirs1.exists() && !SD_FILEPATH_OLD.equals(SD_FILEPATH_SAV)) {
				deleteFileRecursively(oldDirs1);
				Log.d(TAG,oldDirs1.toString() + " old cache dir delete");
			}
		    //パス指定
	    	File oldDirs2 = new File(SD_FILEPATH_ATT_OLD);
			if (oldDirs2.exists()) {
				deleteFileRecursively(oldDirs2);
				Log.d(TAG,oldDirs2.toString() + " old cache dir delete");
			}
		    //パス指定
	    	File oldDirs3 = new File(SD_FILEPATH_TMP_OLD);
			if (oldDirs3.exists()) {
				deleteFileRecursively(oldDirs3);
				Log.d(TAG,oldDirs3.toString() + " old cache dir delete");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * フォルダを削除する
	 * @param fileOrDirectory
	 * @return
	 */
	public static boolean deleteFileRecursively(File fileOrDirectory) {
		// Depth-first: children are deleted before their directory. The first child that fails
		// stops the walk with false, leaving later siblings and the directory itself in place.
		if (fileOrDirectory.isDirectory()) {
			String[] children = fileOrDirectory.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteFileRecursively(new File(fileOrDirectory, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// For a plain file or an emptied directory, the result is that of File.delete().
		return fileOrDirectory.delete();
	}

	/**
	 * 指定内部サブディレクトリを削除する
	 * @param subDirs
	 */
	public static void removeCacheDir(Context context, String[] subDirs) {
		try {
			if (subDirs != null && subDirs.length>0) {
				String parentPath = context.getCacheDir().getPath();
				String fullPath = null;
				// Unlike removeDir, each non-empty entry replaces fullPath instead of extending
				// it, so {"a","b"} deletes cacheDir/b, not cacheDir/a/b. The boolean from the
				// deletion is ignored.
				for (int i=0; i<subDirs.length; i++) {
					if (subDirs[i]!=null && subDirs[i].length()>0) {
						fullPath = parentPath + "/" + subDirs[i];
					}
				}
			    //パス指定
		    	File dirs = new File(fullPath);
				if (dirs.exists()) {
					deleteFileRecursively(dirs);
					Logger.d(TAG,dirs.toString() + " delete");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 指定外部サブディレクトリを削除する
	 * @param subDirs
	 */
	public static void removeDir(String[] subDirs) {
		try {
		    //パス指定
	    	File dirs = new File(SD_FILEPATH);
			if (!dirs.exists()) {
				return;
			}

			if (subDirs != null && subDirs.length>0) {
				// Entries are nested as in makeSubDir. If every entry is null or empty, fullPath
				// stays at the cache root and the whole cache root is deleted.
				String fullPath = SD_FILEPATH;
				for (int i=0; i<subDirs.length; i++) {
					if (subDirs[i]!=null && subDirs[i].length()>0) {
						fullPath += ("/" + subDirs[i]);
					}
				}
			    //パス指定
		    	File dir = new File(fullPath);
				if (dir.exists()) {
					deleteFileRecursively(dir);
					Log.d(TAG,dir.toString() + " delete");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * サブフォルダで一定数以上作られた場合、
	 * 古いフォルダを削除します
	 * @param subDirs
	 * @param max
	 */
	public static void cacheDelete(String[] subDirs, int max) {
		String subDirPath = getSubDirPath(subDirs);
		String deleteDirPath = SD_FILEPATH + File.separator + subDirPath;
		File deleteDir = new File(deleteDirPath);
		if (deleteDir.exists()) {
			File[] deleteFiles = deleteDir.listFiles();
			ArrayList<Integer> list = new ArrayList<Integer>();
			// Only subfolders whose names parse as integers are counted, so num always equals
			// list.size(). Files and non-numeric folders are neither counted nor deleted.
			int num = 0;
			for (int i=0; i<deleteFiles.length; i++) {
				File f = deleteFiles[i];
				if (f.isDirectory()) {
					try {
						list.add(Integer.parseInt(f.getName()));
						num++;
					} catch (NumberFormatException e) {
						// DO NOTHING!
						// 数値のフォルダ名がつけられていないので除外
					}
				}
			}
			// フォルダがmax件より多く作られている場合は、古いほうを削除する
			if (num > max) {
				// list数値の大きい順に降順させる
				Collections.sort(list,Collections.reverseOrder());
				// After the descending sort, the first max entries are kept and the rest are
				// deleted. For example, folders 3, 7, 10 and 12 with max 2 sort to 12, 10, 7, 3,
				// so 7 and 3 are removed.
				for (int i=max; i<list.size(); i++) {
					String rmPath = SD_FILEPATH + File.separator
							+ subDirPath + File.separator
							+ list.get(i).toString();
					deleteFileRecursively(new File(rmPath));
				}
			}
		}
	}

	/////////////////////////////////////////
	// PhotoDetail用
	/////////////////////////////////////////
	public static String getSaveFilePathPhotoDetail(String url) {
		// Each PhotoDetail wrapper passes the same one-element array, so a getter and a saver
		// given the same root agree on the path.
		return getSaveFilePath(url, new String[]{PHOTO_DETAIL});
	}

	public static void saveFilePhotoDetail(String url) {
		saveFile(url, new String[]{PHOTO_DETAIL});
	}

	public static String getSaveCacheFilePathPhotoDetail(String url, String baseDirPath) {
		return getSaveCacheFilePath(url, baseDirPath, new String[]{PHOTO_DETAIL});
	}

	public static void saveCacheFilePhotoDetail(String url, String baseDirPath) {
		saveCacheFile(url, baseDirPath, new String[]{PHOTO_DETAIL});
	}

	public static void removeDirPhotoDetail() {
		removeDir(new String[]{PHOTO_DETAIL});
	}

	public static void removeCacheDirPhotoDetail(Context context ) {
		removeCacheDir(context, new String[]{PHOTO_DETAIL});
	}

	/////////////////////////////////////////

	/**
	 * 指定内部パスでのダウンロードファイルの保存パスを取得する
	 * @param fileUrl
	 * @param baseDirPath
	 * @param subDirs
	 * @return
	 */
	public static String getSaveCacheFilePath(String fileUrl, String baseDirPath, String[] subDirs) {
		String subDirPath = getSubDirPath(subDirs);
		if (subDirPath != null && subDirPath.length()>0) {
			// Pure string building with no file access, and the same path that saveCacheFile
			// writes to. For example, base /data/c with {"photodetail"} and a URL ending /x.jpg
			// gives /data/c/photodetail/x.jpg.
			return baseDirPath + "/" + subDirPath + getFileName(fileUrl);
		}
		return baseDirPath + "/" + getFileName(fileUrl);
	}

	/**
	 * 内部パスで保存する
	 * @param fileUrl
	 * @param baseDirPath
	 * @param subDirs
	 */
	public static void saveCacheFile(String fileUrl, String baseDirPath, String[] subDirs) {
		FileOutputStream output = null;
		InputStream inputStream = null;
		
		// 内部ディレクトリのパスを生成
		String subDirPath = getSubDirPath(subDirs);
		// A null subfolder path becomes "" so the paths below get no "null" segment.
		if (subDirPath == null) {
			subDirPath = "";
		}
		String filePath = baseDirPath + "/" + subDirPath;
		// ダウンロードするファイルの保存パスをURLから生成
		String fullPath = baseDirPath + "/" + subDirPath +  getFileName(fileUrl);

		try {
			// サブディレクトリのパス作成
			File dirs = new File(filePath);
			// mkdirs creates the whole chain, so nested subfolders need no separate call.
			if (!dirs.exists()) {
				dirs.mkdirs();
				Logger.d(TAG,dirs.toString() + " create directory");
			}

			// ダウンロードファイル保存
			Logger.d(TAG, "filePath:" + fullPath);
			File file = new File(fullPath);
			// An existing file is treated as complete and is not downloaded again, whatever its
			// size.
			if (!file.exists()) {
				Logger.d(TAG,"sssssssssssssssssssss");
				Logger.d(TAG,"URL:" + fileUrl);
				URL url = new URL(fileUrl);
				inputStream = url.openStream();
				output = new FileOutputStream(fullPath, false);

				Logger.d(TAG,"KKKKKKKKKKKKKKKKKKKKKKK");

				// Copies in 1024-byte chunks until read returns -1 at the end of the stream; the
				// false flag above makes the stream overwrite rather than append.
				byte[] b = new byte[1024];
				// バッファ配列を確保
				while (true) {
					// read()メソッドで入力ストリームを読み込む
					int n = inputStream.read(b);
					if (n <= 0) {
						// 読み込み結果がなければ終了
						break;
					} else {
						// 読み込み結果が0以上なら出力ストリームに書き込む
						output.write(b, 0, n);
					}
				}
				output.flush();
			} else {
				Logger.d(TAG,"file aruyo------------");
			}
		} catch (IOException e) {
			// Download errors are only printed. The caller gets no signal and can use
			// getSaveCacheFilePath to check whether the file exists. A file cut off mid-download
			// is deleted, so the next call downloads it again.
			e.printStackTrace();
			if (output != null) {
				new File(fullPath).delete();
			}
		} finally {
			// Each stream is closed in its own try, so a failure closing the input still lets the
			// output close.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 保存パスを取得する
	 * @param fileUrl
	 * @param subDirs
	 * @return
	 */
	public static String getSaveFilePath(String fileUrl, String[] subDirs) {
		String subDirPath = getSubDirPath(subDirs);
		if (subDirPath != null && subDirPath.length()>0) {
			return SD_FILEPATH + "/" + subDirPath + getFileName(fileUrl);
		}

		return SD_FILEPATH + "/" + getFileName(fileUrl);
	}


	/**
	 * ファイルを保存する
	 * @param fileUrl
	 * @param subDirs
	 */
	public static void saveFile(String fileUrl, String[] subDirs) {
		FileOutputStream output = null;
		InputStream inputStream = null;

		// The path is built exactly as in getSaveFilePath, getFile and exists, so all of them find
		// what this method writes.
		String subDirPath = getSubDirPath(subDirs);
		String fullPath = null;
		if (subDirPath != null && subDirPath.length()>0) {
			fullPath = SD_FILEPATH + "/" + subDirPath + getFileName(fileUrl);
		} else {
			fullPath = SD_FILEPATH + "/" + getFileName(fileUrl);
		}

		try {
		    //パス指定
	    	File dirs = new File(SD_FILEPATH);
			// Creating the root here also means removeOldFolder does nothing from now on.
			if (!dirs.exists()) {
				dirs.mkdirs();
				Log.d(TAG,dirs.toString() + " create");
			}

			// サブディレクトリ存在チェック
			// ないときは作る
			makeSubDir(subDirs);

		    //SDカード格納ディレクトリ
	    	File sdDir = new File(SD_FILEPATH);

			// ファイルが存在するかどうか
			Logger.d(TAG, "filePath:" + fullPath);
			File file = new File(fullPath);
			// Existing files are skipped, so a URL is fetched at most once per path until
			// removeDir or cacheDelete deletes the file.
			if (!file.exists()) {
				URL url = new URL(fileUrl);
				inputStream = url.openStream();
				output = new FileOutputStream(fullPath, false);
				byte[] b = new byte[1024];
				// バッファ配列を確保
				while (true) {
					// read()メソッドで入力ストリームを読み込む
					int n = inputStream.read(b);
					if (n <= 0) {
						// 読み込み結果がなければ終了
						break;
					} else {
						// 読み込み結果が0以上なら出力ストリームに書き込む
						output.write(b, 0, n);
					}
				}
				output.flush();
			}

		} catch (IOException e) {
			e.printStackTrace();
			// A file cut off mid-download is deleted, so the next call downloads it again.
			if (output != null) {
				new File(fullPath).delete();
			}
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (output != null) {
				try {
					output.close();
                } catch (IOException e) {
					e.printStackTrace();
                }
			}
		}

	}

	/**
	 * ファイル取得
	 * @param fileUrl
	 * @param subDirs
	 * @return
	 */
	public static Bitmap getFile(String fileUrl, String[] subDirs) {
		String filePath = null;

		String subDirPath = getSubDirPath(subDirs);
		if (subDirPath != null && subDirPath.length()>0) {
			filePath = SD_FILEPATH + "/" + subDirPath + getFileName(fileUrl);
		} else {
			filePath = SD_FILEPATH + "/" + getFileName(fileUrl);
		}

		Bitmap ret = null;
		try {
			// decodeFile returns null both when the file is missing and when it can't be decoded,
			// so a null result covers both cases for the caller.
			ret = BitmapFactory.decodeFile(filePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * ファイルが存在するか確認する
	 * @param fileUrl
	 * @param subDirs
	 * @return
	 */
	public static Boolean exists(String fileUrl, String[] subDirs) {
		String subDirPath = getSubDirPath(subDirs);
		String filePath = null;
		if (subDirPath != null && subDirPath.length()>0) {
			filePath = SD_FILEPATH + "/" + subDirPath + getFileName(fileUrl);
		} else {
			filePath = SD_FILEPATH + "/" + getFileName(fileUrl);
		}

		// Checks presence only, not whether the file decodes.
		File file = new File(filePath);
		if (file.exists()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 写真を保存
	 * @param saveDir
	 * @param saveName
	 * @param bitmap
	 * @param img
	 * @param isOriginal
	 */
	public static String saveImage(String saveDir, String saveName, Bitmap bitmap, byte[] img, Boolean isOriginal) {
		FileOutputStream fos = null;
		// The path is built before anything is written, and it is returned even when the file
		// already existed or saving failed.
		String ret = saveDir + "/" + saveName;

		try {
			File folder = new File(saveDir);
			// mkdir creates one level only, so the parent of saveDir must already exist.
			if(!folder.exists()) {
				folder.mkdir();
				Log.d("save", folder.toString() + " create");
			}
			File file = new File(saveDir, saveName);
			// createNewFile returns false for an existing file, which is then left as it is.
			if( file.createNewFile() ){
				fos = new FileOutputStream(file);

				// 写真を保存する
				if (bitmap == null) {
					// With no bitmap, the bytes in img are written as they are, and isOriginal is
					// not consulted.
					fos.write(img);
				} else if(isOriginal){
					// 100%のクオリティーで保存します
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				} else {
					// 80%のクオリティーで保存します
					bitmap.compress(Bitmap.CompressFormat.JPEG,80, fos);
				}
			} else {
				Log.w("save", "file.createNewFile()");
			}
		} catch (FileNotFoundException e) {
			Log.w("save", e);
		} catch (IOException e) {
			Log.w("save", e);
		} finally {
			try {
				if(fos != null) fos.close();
			} catch (Throwable e) {
				Log.w("save", "finally");
			}
			// The bitmap is recycled on every path, so the caller must not draw or reuse it after
			// this call.
			if (bitmap != null) {
				bitmap.recycle();
			}
		}

		return ret;
	}

	/**
	 * 保存用フォルダに写真を保存し、ギャラリーに登録する
	 * @param imageName
	 * @param bitmap
	 * @param ctx
	 * @throws Exception
	 */
	public static void saveTheImage(String imageName, Bitmap bitmap, Context ctx) throws Exception {
		// A name ending in neither .jpg nor .jpeg gets .jpg appended, so photo becomes photo.jpg
		// and a.png becomes a.png.jpg.
		if (!imageName.endsWith(".jpg") && !imageName.endsWith(".jpeg")) {
			imageName = imageName + ".jpg";
		}

		FileOutputStream fos = null;

		try {
		    //パス指定
	    	File sdDir = new File(SD_FILEPATH_SAV);
			if(!sdDir.exists()) {
				sdDir.mkdir();
				Log.v(APPLICATION_NAME, sdDir.toString() + " create");
			}

			File file = new File(SD_FILEPATH_SAV, imageName);
			// An existing file with this name is left untouched and no gallery row is added; this
			// case is only logged, not thrown.
			if( file.createNewFile() ){
				fos = new FileOutputStream(file);
				// 写真を保存する
				if(bitmap != null){
					// 100%のクオリティーで保存します
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

					// Galleryに登録する
					ContentResolver cr = ctx.getContentResolver();
					ContentValues values = new ContentValues(7);
					values.put(MediaStore.Images.Media.TITLE, imageName);
					values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, imageName);
					values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
					values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
					values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
					values.put(MediaStore.Images.ImageColumns.DATA, file.getPath());
					values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
					cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				}
			} else {
				Log.w("save", "file.createNewFile()");
			}
		} catch (Exception e) {
			// Any failure in the block, including one from the content resolver, reaches the
			// caller as a single Exception with the message can't save.
			throw new Exception("can't save.");
		} finally {
			try {
				if(fos != null) {
					// Unlike saveImage, this method does not recycle the bitmap, so the caller
					// keeps ownership of it.
					fos.flush();
					fos.close();
				}
			} catch (Throwable e) {
			}
		}

	}
}
