/*
 * Writes rows straight into data_list_table and reads single columns back, so tests can set up
 * events without the edit screen and check what the activities left behind. It also builds dates
 * offset from the app's own today. insert gives a weekly row (week not null) a week column and no
 * inputDate, and gives any other row an inputDate equal to date. Each call opens and closes its
 * own DataListDBHelper.
 */
package com.melnodor.atdays;

import android.content.ContentValues;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** Test data: rows in data_list_table as RegistActivity stores them, and dates relative to today. */
final class Events {

    static int insert(String type, String date, Integer week, String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("memo", "memo of " + title);
        values.put("type", type);
        values.put("nextDate", date);
        if (week == null) {
            values.put("inputDate", date);
        } else {
            values.put("week", week);
        }
        try (DataListDBHelper helper = new DataListDBHelper(RuntimeEnvironment.getApplication())) {
            // The SQLite row id, narrowed to int; tests pass it to column and use it as the edit
            // screen's count extra.
            return (int) helper.getWritableDatabase().insert("data_list_table", null, values);
        }
    }

    static String nextDate(int id) {
        return column(id, "nextDate");
    }

    /** A column of the row, or null when the row is gone. */
    static String column(int id, String column) {
        // The column name is pasted into the SQL text while the id is bound, so column takes only
        // names written in tests.
        try (DataListDBHelper helper = new DataListDBHelper(RuntimeEnvironment.getApplication());
             Cursor c = helper.getReadableDatabase().rawQuery("select " + column + " from data_list_table where id = ?",
                     new String[]{String.valueOf(id)})) {
            return c.moveToNext() ? c.getString(0) : null;
        }
    }

    static Calendar today(int days) {
        Calendar cal = Calendar.getInstance();
        // Starts from CommonUtils' current date string, parsed back by the same class, so the
        // offsets agree with the dates the app formats.
        cal.setTime(CommonUtils.stringToDate(CommonUtils.getNowDate()));
        cal.add(Calendar.DATE, days);
        return cal;
    }

    static String day(int days) {
        return CommonUtils.dateToString(today(days).getTime());
    }

    private Events() {
    }
}
