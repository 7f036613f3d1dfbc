package jp.lanmezo.android.freeml.util;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * ファイル操作のユーティリティークラス
 */
public class FileManager {

    /**
     * 添付画像を一時保存するフォルダ（各画面のTEMP_DIRと同じ）
     */
    private static final String TEMP_DIR = Environment.getExternalStorageDirectory().getPath() + "/.freeml_tmp";

    /**
     * 拡張子を取得する（ドットなし）。"a/b.JPG" gives "JPG"; a name without a dot gives "".
     */
    public static String getExtension(String fileName) {
        String name = new File(fileName).getName();
        int index = name.lastIndexOf('.');
        return index >= 0 ? name.substring(index + 1) : "";
    }

    public static String getExtension(File file) {
        return getExtension(file.getName());
    }

    /**
     * フォルダ内のファイル数（サブフォルダ内も含む）
     */
    public static int countFilesAll(File dir) {
        int count = 0;
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                count += countFilesAll(file);
            } else {
                count++;
            }
        }
        return count;
    }

    /**
     * フォルダの中身をすべて削除する。フォルダ自体は残る。
     */
    public static void deleteAll(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteAll(file);
            }
            file.delete();
        }
    }

    /**
     * フォルダ直下の、名前が指定の拡張子（例 ".jpg"）で終わるファイルを削除する
     */
    public static void delete(File dir, String extension) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(extension)) {
                file.delete();
            }
        }
    }

    /**
     * フォルダの合計サイズ（バイト、サブフォルダ内も含む）
     *
     * @throws IllegalArgumentException フォルダが存在しない、またはフォルダでない場合
     */
    public static long sizeOfDirectory(File dir) {
        if (!dir.exists()) {
            throw new IllegalArgumentException(dir + " does not exist");
        }
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException(dir + " is not a directory");
        }
        long size = 0;
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        for (File file : files) {
            size += file.isDirectory() ? sizeOfDirectory(file) : file.length();
        }
        return size;
    }

    /**
     * フォルダ直下の、名前が指定の拡張子（例 ".jpg"）で終わるファイル名の一覧（名前順）。
     * Returns null when the folder cannot be listed.
     */
    public static ArrayList<String> getFileNameList(File dir, String extension) {
        String[] names = dir.list();
        if (names == null) {
            return null;
        }
        Arrays.sort(names);
        ArrayList<String> list = new ArrayList<String>();
        for (String name : names) {
            if (name.endsWith(extension) && new File(dir, name).isFile()) {
                list.add(name);
            }
        }
        return list;
    }

    /**
     * 前回までに残った添付画像の一時ファイルを削除する
     */
    public static void clearCacheFolder() {
        File dir = new File(TEMP_DIR);
        if (dir.exists()) {
            deleteAll(dir);
        }
    }
}
