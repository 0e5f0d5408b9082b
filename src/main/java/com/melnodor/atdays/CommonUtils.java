/*
 * Converts between Date values and yyyyMMdd strings in the default time zone and does small day
 * calculations on them. Each call builds its own SimpleDateFormat.
 */
package com.melnodor.atdays;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CommonUtils {

    public static String getNowDate(){
        final DateFormat df = new SimpleDateFormat("yyyyMMdd");
        final Date date = new Date(System.currentTimeMillis());
        return df.format(date);
    }

    public static String getNowDate_hm(){

        // "H" is not zero-padded, so 9:05 gives "905" and 21:05 gives "2105".
        final DateFormat df = new SimpleDateFormat("Hmm");
        final Date date = new Date(System.currentTimeMillis());
        return df.format(date);
    }

    public static int dateDiff(String fromDt, String toDt) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date date1 = null;
        Date date2 = null;
        try {
            date1 = sdf.parse(fromDt);
            date2 = sdf.parse(toDt);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long diff = date2.getTime() - date1.getTime();
        // Gives whole days by dividing the millisecond gap by 86,400,000 and truncating. From the
        // 1st to the 3rd of a month gives 2, and an earlier toDt gives a negative count.
        long diffDays = diff / (24 * 60 * 60 * 1000);
        System.out.println("差分日数 : " + diffDays);
        return (int)diffDays;
    }
    public static Date stringToDate(String date){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date tmpDate = null;
        try {
            tmpDate = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Returns null when the string cannot be parsed.
        return tmpDate;
    }

    public static String dateToString(Date dt){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        return sdf.format(dt);
    }

    public static String calcLastDate(String targetDate){
        //入力文字列の日数を-1してDate変換チェック
        //入力文字列の日数を-2してDate変換チェック
        //入力文字列の日数を-3してDate変換チェック
        int daysBack = 0;
        while(true) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                sdf.setLenient(false);
                // Strict parsing rejects impossible days, so the numeric value is lowered by one
                // until it parses. For the 31st of a 30-day month, one step yields the 30th.
                Date tmpDate = sdf.parse(String.valueOf(Integer.parseInt(targetDate) - daysBack));
                return sdf.format(tmpDate);
            } catch (ParseException e) {
                daysBack++;
            }
        }
    }

}
