/*
 * Converts between dates and strings for the chat screens: day keys, UTC-to-local time, separator
 * labels, day differences and mail timestamps. Day keys use the "yyyy/M/d" pattern in the device
 * time zone, and day comparisons build on them. Parsing failures end without throwing: callers get
 * null, an empty string or the input back, depending on the method.
 */
package jp.lanmezo.android.freeml.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 日付操作を司るクラス
 */
public class DateManager {
    public static Date String2Date(String str) {
        // The formatter uses the default time zone and locale, so the same string can mean a
        // different instant on another device; a parse error returns null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d");

        try {
            return sdf.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String Date2StringDay(Date dateTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d");
        // Gives the day key in the device time zone; two instants match exactly when they fall on
        // the same local calendar day.
        return sdf.format(dateTime);
    }

    public static boolean isEqualsDay(Date dateTime1, Date dateTime2) {
        // Comparing the formatted day keys ignores the time of day.
        return Date2StringDay(dateTime1).equals(Date2StringDay(dateTime2));
    }

    //UCTの日付の文字列を現在端末に設定されている時刻に変換する
    public static String UTC2LocalTimeString(String utcDateTimeStr, String format) {

        SimpleDateFormat dateFmt = new SimpleDateFormat(format);
        // The input is read as UTC; the same formatter is then reused with the device zone, so the
        // output keeps the input pattern.
        dateFmt.setTimeZone(TimeZone.getTimeZone("GMT"));

        //String => Date
        Date utcDate;
        try {
            utcDate = dateFmt.parse(utcDateTimeStr);
        } catch (ParseException e) {
            e.printStackTrace();
            // On a parse error the original string is returned unchanged, so callers always get
            // text to show.
            return utcDateTimeStr;
        }

        // Example: with a device at UTC+9, the pattern "HH:mm" turns "15:00" into "00:00".
        dateFmt.setTimeZone(TimeZone.getDefault());

        //Date => String
        return dateFmt.format(utcDate);

    }

    public static Date UTC2LocalTime(String dateStr, String format) {

        SimpleDateFormat dateFmt = new SimpleDateFormat(format);
        // A Date is an instant without a zone, so parsing as GMT is the whole conversion; the
        // local view comes only when it is formatted later.
        dateFmt.setTimeZone(TimeZone.getTimeZone("GMT"));

        //String => Date
        Date date;
        try {
            date = dateFmt.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }

        return date;
    }

    //日付セパレータ用の日付を取得
    public static String GetUTCdateAsString(Date dateTime) {

        SimpleDateFormat fmt = new SimpleDateFormat("M/d (EEE)", Locale.JAPAN);
        // Formats in the device zone with Japanese weekday names, e.g. "M/d (EEE)" gives a label
        // such as month/day followed by a kanji weekday.
        fmt.setTimeZone(TimeZone.getDefault());
        return fmt.format(dateTime);
    }

    //表示時刻を取得
    public static String GetUTCtimeAsString(Date dateTime) {

        SimpleDateFormat fmt = new SimpleDateFormat("H:mm", Locale.JAPAN);
        fmt.setTimeZone(TimeZone.getDefault());
        return fmt.format(dateTime);
    }

    //現在の時刻をそのまま基準にUTC時刻にする
    public static Date GetUTCtime(Date dateTime) throws ParseException {
        // Formats the instant as GMT wall-clock text, then parses that text as local time; this
        // shifts the instant by the zone offset.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        sdf1.setTimeZone(TimeZone.getTimeZone("GMT"));
        String sDate = sdf1.format(dateTime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // Example: a device at UTC+9 at local 12:00 gets back a Date that reads 03:00 locally,
        // nine hours earlier.
        return (sdf.parse(sDate));
    }

    //２つの日の差を計算する--------------------------------------------------
    private final static long MSEC86400DAY = 86400000L; //*24*60*60

    //端末のタイムゾーンの日付で数える
    public static int compareDayOfDateTime(Date date1, Date date2) {
        TimeZone tz = TimeZone.getDefault();
        // Adding the zone offset before dividing by a day counts local calendar days; e.g. two
        // instants a minute apart across local midnight differ by 1.
        long mdate1 = (date1.getTime() + tz.getOffset(date1.getTime())) / MSEC86400DAY;
        long mdate2 = (date2.getTime() + tz.getOffset(date2.getTime())) / MSEC86400DAY;
        long dayback = mdate1 - mdate2; //何日離れているか検出用
        Log.e("compareDayOfDateTime", "date1-date2=" + dayback);
        return (int) dayback;
    }

    //yyyy年MM月dd日 HH:mm形式の文字列をyyyy/MM/dd HH:mmに変換する
    public static String parseDateMailItem(String orgString) {
        if (orgString == null) {
            return "";
        }

        // Both patterns use the default locale and time zone, so only the text layout changes, not
        // the moment it names.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy'年'MM'月'dd'日' HH:mm");
        SimpleDateFormat sdf2_parsed = new SimpleDateFormat("yyyy/MM/dd HH:mm");

        String parsedString = "";

        try {

            Date orgDate = sdf1.parse(orgString);
            parsedString= sdf2_parsed.format(orgDate);

        } catch (ParseException e) {
            // An unparseable string becomes "", the same result a null input gets.
            parsedString = "";
            return parsedString;
        }

        return parsedString;

    }
}
