/*
 * Encrypts and decrypts strings with DES under a key derived from the fixed password constant, and
 * carries the ciphertext as lowercase hex. encrypt and decrypt build the same key the same way, so
 * text from encrypt round-trips through decrypt. The two hex helpers convert between bytes and
 * text in opposite directions.
 */
package jp.lanmezo.android.freeml.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class EncryptUtil {

    /** 暗号化・復号化用パスワード定数文字列定義 */
    public static final String password = "freeml";

    /**
     * 暗号化メソッド.
     * 文字列を暗号化するメソッドです。
     *
     * @param input 暗号化対象文字列
     * @return 暗号化された文字列
     * @throws Exception
     */
    public static String encrypt(String input) throws Exception{
        //MD5でKeyを作成( Keyは16byteに成る)
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(password.getBytes());
        // The 16-byte MD5 digest is passed to DESKeySpec, which uses only its first 8 bytes as the
        // DES key.
        byte[] key = md.digest();

        //DES鍵を作成
        DESKeySpec desKeySpec = new DESKeySpec(key);
        SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(desKeySpec);

        //暗号化処理
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        // getBytes uses the platform default charset, so decrypt must run under the same charset
        // to restore the text.
        byte[] encrypted = cipher.doFinal(input.getBytes());

        //16進数の2桁の文字列に変換
        String encryptedText = byteToString(encrypted);
        // The hex string is twice as long as the ciphertext, e.g. 8 cipher bytes give 16
        // characters.
        return encryptedText;
    }

    /**
     * 復号化メソッド.
     * 文字列を復号化するメソッドです。
     *
     * @param encrypted 復号化対象文字列
     * @return 復号化された文字列
     * @throws Exception
     */
    public static String decrypt(String encrypted) throws Exception{

        //暗号化時の文字列に戻す
        byte[] crypted = asByteArray(encrypted);

        //MD5でKeyを作成( Keyは16byteに成る)
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(password.getBytes());
        byte[] key = md.digest();

        //DES鍵を作成
        DESKeySpec desKeySpec = new DESKeySpec(key);
        SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(desKeySpec);

        //復号化処理
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        // doFinal throws if the bytes are not a whole block, or if they were not produced with
        // this key.
        byte[] cipherText = cipher.doFinal(crypted);
        return new String(cipherText);
    }

    /*
     * バイト型配列を16進数の文字列に変換する
     *
     * @param buf バイト型配列
     * @return 16進数の文字列
     */
    public static String byteToString(byte[] buf) {
        StringBuffer strBuf = new StringBuffer();
        for (int i = 0; i < buf.length; i++) {
            // A Byte is formatted as unsigned in its own width, so -1 becomes "ff" and 10 becomes
            // "0a".
            strBuf.append(String.format("%02x", buf[i]));
        }
        return strBuf.toString();
    }

    /*
     * 16進数の文字列をバイト型配列に変換する
     *
     * @param str 16進数の文字列
     * @return バイト型配列
     */
    public static byte[] asByteArray(String str) {
        // Each two characters make one byte; an odd trailing character is dropped, and an empty
        // string gives an empty array.
        byte[] buf = new byte[str.length() / 2];
        for (int i = 0; i < buf.length; i++) {
            // parseInt reads "ff" as 255, and the cast restores -1; a non-hex pair throws
            // NumberFormatException.
            buf[i] = (byte)Integer.parseInt(str.substring(2 * i, 2 * (i + 1)), 16);
        }
        return buf;
    }
}
