/*
 * Opens the app's SQLite file and creates its two tables the first time it is used; AlarmReceiver
 * reads data_list_table through this helper.
 */
package com.melnodor.atdays;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataListDBHelper extends SQLiteOpenHelper {


    private static final String DB_NAME = "sample.db";
    private static final int DB_VERSION = 1;

    public DataListDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // nextDate is stored as text, and AlarmReceiver compares it as a yyyyMMdd string.
        db.execSQL("create table data_list_table (id  integer primary key autoincrement not null, title text  , type text  , nextDate text  , inputDate text  , week integer  , repeatFlg text  , memo text  , dispNum text  , genre text  , yobi01 text  , yobi02 text  , yobi03 text  , yobi04 text  , yobi05 text   )");
        db.execSQL("create table genre_table (id  integer primary key autoincrement not null, dispNum  integer , name text , updateTmst  text not null,yobi1  text , yobi2  text , yobi3  text , yobi4  text , yobi5  text )");
    }

    /**
     * Raising DB_VERSION calls this method, which as written leaves the existing tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
