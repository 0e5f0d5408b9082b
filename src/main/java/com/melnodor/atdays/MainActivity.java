/*
 * Main screen of a day-countdown app: it lists dated events stored in the SQLite table
 * data_list_table and schedules one reminder alarm for the nearest of them. onCreate loads a
 * banner ad, wires buttons that open the register and settings screens, opens the database and
 * calls init. init first moves every past nextDate forward (type 0 rows are deleted, types 1, 2
 * and 3 roll to the next yearly, monthly or weekly date), then inflates one row per upcoming
 * record and sets or cancels the AlarmManager broadcast. Editing, deleting or returning with
 * RESULT_OK empties the list and runs init again; groupCount must stay in step with the number of
 * inflated rows.
 */
package com.melnodor.atdays;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Calendar;
import java.util.Date;

public class MainActivity extends AppCompatActivity {

    /**
     * Today as an 8-digit year-month-day string (substrings 0-4, 4-6, 6-8 are read as year, month
     * and day), set once in onCreate and reused by every later init.
     */
    String nowDate;
    /**
     * 1-based position of the next row to inflate; setLine reads child groupCount-1, so it is
     * reset to 1 in init and the layout must be emptied before each init.
     */
    private int groupCount = 1;
    private ViewGroup tableLayout = null;
    /**
     * View of the last short or long click, kept so the dialog's OK handler, which runs later,
     * knows which row to remove.
     */
    private View clickedView = null;
    SQLiteDatabase db = null;
    /**
     * Set by a row click and cleared in onResume, so repeated taps before the edit screen appears
     * open it only once.
     */
    boolean launching = false;

    /**
     * Indexed by the week column; rollForwardType3 matches week+1 against Calendar.DAY_OF_WEEK, so
     * index 0 is Sunday and 6 is Saturday.
     */
    private String[] weekNames = new String[7];
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // admobの初期化処理
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // 今は何も処理しない。
            }
        });

        // バナー広告
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);



        // 曜日設定
        weekNames = getResources().getStringArray(R.array.weekName);

        // Opens the register screen in "add" mode; request code 1 is shared with the settings
        // button and row edits, so onActivityResult handles all three the same way.
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //アクティビティの起動
                Intent intent = new Intent();
                intent.setClassName("com.melnodor.atdays", "com.melnodor.atdays.RegistActivity");

                // パラメータ設定
                intent.putExtra("mode", "add");

                //第二引数は、起動を識別するコード。任意の値。
                startActivityForResult(intent, 1);
            }
        });

        // レイアウトの親となるTableLayoutを取得する
        tableLayout = findViewById(R.id.TableLayout_main);
        // 今日の日付を取得
        nowDate = CommonUtils.getNowDate();

        ImageButton setButton = findViewById(R.id.setButton);
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //アクティビティの起動
                Intent intent = new Intent();
                intent.setClassName("com.melnodor.atdays", "com.melnodor.atdays.SettingActivity");

                //第二引数は、起動を識別するコード。任意の値。
                startActivityForResult(intent, 1);
            }

        });


        // DB取得
        DataListDBHelper helper = new DataListDBHelper(this.getApplicationContext());
        // The connection stays open for the life of the activity and is shared by every query
        // below; it must exist before init runs.
        db = helper.getWritableDatabase();
        // 初期表示処理
        init();
    }

    // 初期表示処理
    private void init(){

        // The delete and roll-forward steps must run before select and selectOne, so every
        // surviving row has nextDate on or after today and the list and the alarm both see it.
        System.out.println("init処理");

        // グループ数
        groupCount = 1;

        //レコードの追加時日付チェック
        deletePastType0(db);
        //レコードの追加時日付チェック
        rollForwardType1(db);
        //レコードの追加時日付チェック
        rollForwardType2(db);
        //レコードの追加時日付チェック
        rollForwardType3(db);
        //レコードの検索(画面表示用)
        select(db);

        //アラーム設定
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        System.out.println(pref.getBoolean("tuuti",false));

        // The "tuuti" preference turns reminders on; when it is false this whole block is skipped
        // and no alarm is set or cancelled here.
        if(pref.getBoolean("tuuti",false)){

            Log.d("Alarm","アラーム設定処理実施");

            //アラーム動作(通知)

            // リクエストコード
            int requestCode = 1;
            // The intent and request code are the same on every run, so am.cancel matches the
            // alarm set by an earlier init and each run replaces it rather than adding another.
            Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
            intent.putExtra("RequestCode", requestCode);
            PendingIntent contentIntent = PendingIntent.getBroadcast(getApplicationContext(), requestCode,
                    intent, PendingIntent.FLAG_IMMUTABLE);
            // 2. アラームマネージャーのインスタンスを取得する
            AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);

            /*
             情報取得
             */
            // 次回通知日付
            Calendar alarmCal = Calendar.getInstance();
            // Search for the next event to notify starts from today and is pushed forward below.
            alarmCal.setTime(CommonUtils.stringToDate(nowDate));
            // 今日通知
            boolean notifyToday = pref.getBoolean("txt1",false);
            // 通知時間
            String time = pref.getString("txt2", "7:00");

            // Day offset applied to the event date: 0 notifies on the event day, -1 notifies the
            // day before.
            int chkDay = 0;//当日日付チェック用
            String msgDay = "";

            // 今日通知の場合、
            if(notifyToday){
                msgDay = getString(R.string.yoteiToday);
            }else{
                // 予定日の前日に通知する
                chkDay = -1;
                // In day-before mode an event today would have had to fire yesterday, so the
                // search starts at tomorrow.
                alarmCal.add(Calendar.DATE, 1);
                msgDay = getString(R.string.yoteiTomo);
            }

            // 現在時刻
            int nowTime = Integer.parseInt(CommonUtils.getNowDate_hm());
            // 通知時刻
            int notifyTime = Integer.parseInt(time.replaceAll(":",""));
            // 現在時刻＞＝通知時刻は翌日に設定するように
            if(nowTime >= notifyTime){
                // Today's firing time has already passed, so one more day is skipped; e.g.
                // day-before mode at 18:30 with a 7:00 setting searches from the day after
                // tomorrow.
                alarmCal.add(Calendar.DATE, 1);
            }
            // 次回通知日付
            Date date = alarmCal.getTime();

            // 次回通知日付がある日付を取得
            String[] dateInfo = selectOne(db,CommonUtils.dateToString(date));

            // 該当データがない場合
            if("0".equals(dateInfo[1])){
                // 通知は行わなくてよい
                am.cancel(contentIntent);
            }else{
                /*
                通知文言のセット
                */
                SharedPreferences.Editor editor = pref.edit();

                // Message text is the day label, the title in brackets, and when several events
                // share the date the count of the others, e.g. 3 rows adds 2.
                StringBuffer sb = new StringBuffer(msgDay);
                sb.append("：『");
                sb.append(dateInfo[2]);
                sb.append("』");

                if(!"1".equals(dateInfo[1])){
                    sb.append(getString(R.string.other));
                    sb.append(Integer.parseInt(dateInfo[1]) - 1);
                    sb.append(getString(R.string.ken));

                }
                // The message is kept in the default preferences under "message", not put into the
                // alarm intent.
                editor.putString("message", sb.toString());
                editor.apply();

                /*
                通知日時のセット
                 */
                Calendar notifyCal = Calendar.getInstance();
                // Alarm time is the event date shifted by chkDay, plus the hour and minute of the
                // setting.
                notifyCal.setTime(CommonUtils.stringToDate(dateInfo[0]));
                notifyCal.add(Calendar.DATE, chkDay);
                // The hour is everything before the last three characters and the minute the last
                // two, so "7:00" gives 7 and 0 and "12:30" gives 12 and 30; minutes must have two
                // digits.
                notifyCal.add(Calendar.HOUR, Integer.parseInt(time.substring(0,time.length() - 3)));
                notifyCal.add(Calendar.MINUTE, Integer.parseInt(time.substring(time.length() - 2)));
                System.out.println(dateInfo[0] + ":" + notifyCal.getTime());

                am.cancel(contentIntent);

                // 3. アラームを設定する
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, notifyCal.getTimeInMillis(), contentIntent);
                }else{
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, notifyCal.getTimeInMillis(), contentIntent);
                }
            }

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the edit screen makes rows clickable again.
        launching = false;

    }

    @Override
    protected void onDestroy() {
        // onCreate's database connection is released with the screen.
        db.close();
        super.onDestroy();
    }

    // 画面描画処理
    public void setLine(ViewGroup parent, int groupCount, int id, String title, String nDate, String type,  String start, int week){

        System.out.println("追加" + groupCount);

        // Inflating with a parent attaches the new row at the end, so with groupCount 3 the row is
        // child index 2.
        getLayoutInflater().inflate(R.layout.main_layout, parent);
        LinearLayout setRow = (LinearLayout) parent.getChildAt(groupCount -1);
        // The record id is stored as the view id so the click handlers can read it back with
        // getId.
        setRow.setId(id);

        // 行の中からレイアウトを取得
        LinearLayout layout_left = (LinearLayout) setRow.getChildAt(0);
        // レイアウトの中のTextViewを取得
        TextView day = (TextView) layout_left.getChildAt(0);

        // Label by type from the registered date start: 0 shows the full date, 1 month and day, 2
        // only the day, 3 the weekday name; leading zeros are stripped, so "05" shows as 5.
        StringBuffer s = new StringBuffer();
        if("0".equals(type)){
            // 年月日
            s.append(start.substring(0, 4));
            s.append(getString(R.string.nen));
            s.append(start.substring(4, 6).replaceFirst("^0+", ""));
            s.append(getString(R.string.tuki));
            s.append(start.substring(6, 8).replaceFirst("^0+", ""));
            s.append(getString(R.string.hi));
        }else if("1".equals(type)){
            // 月日
            s.append(getString(R.string.pattern2));
            s.append(" ");
            s.append(start.substring(4, 6).replaceFirst("^0+", ""));
            s.append(getString(R.string.tuki));
            s.append(start.substring(6, 8).replaceFirst("^0+", ""));
            s.append(getString(R.string.hi));
        }else if("2".equals(type)){
            // 日
            s.append(getString(R.string.pattern3));
            s.append(" ");
            s.append(start.substring(6, 8).replaceFirst("^0+", ""));
            s.append(getString(R.string.hi));
        }else if("3".equals(type)){
            // 曜日
            s.append(getString(R.string.pattern4));
            s.append(" ");
            s.append(weekNames[week]);
        }

        day.setText(s.toString());

        // 行の中からレイアウトを取得
        LinearLayout layout_right = (LinearLayout) setRow.getChildAt(1);
        // レイアウトの中のTextViewを取得


        TextView label = (TextView) layout_right.getChildAt(0);
        TextView labelDay =(TextView) layout_right.getChildAt(1);

        //各テキストの挿入
        label.setText(title, TextView.BufferType.NORMAL);
        // Days left from today to nextDate, right-aligned in five characters by %5s.
        labelDay.setText(getString(R.string.ato) + String.format("%5s",CommonUtils.dateDiff(nowDate, nDate)) + getString(R.string.nanniti), TextView.BufferType.NORMAL);

        //各IDセット
        label.setId(id);
        labelDay.setId(id);

        // Listenerを生成（短押し時処理）
        View.OnClickListener onLinearLayoutClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //アクションを起こしたViewを保持
                clickedView = v;
                // 処理中でない場合のみ起動
                if(!launching){

                    // 処理起動フラグON
                    launching = true;

                    // リストごとのID取得
                    int click_id = v.getId();
                    System.out.println("click:" + click_id);

                    //アクティビティの起動
                    Intent intent = new Intent();
                    intent.setClassName("com.melnodor.atdays", "com.melnodor.atdays.RegistActivity");

                    // パラメータ設定
                    intent.putExtra("count", click_id);
                    intent.putExtra("mode", "update");


                    //第二引数は、起動を識別するコード。任意の値。
                    startActivityForResult(intent, 1);
                }
            }
        };
        // リンク登録（短押し時処理）
        setRow.setOnClickListener(onLinearLayoutClickListener);

        // Listenerを生成（長押し時処理）
        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                //アクションを起こしたViewを保持
                clickedView = v;

                // Long press asks for confirmation before deleting.
                AlertDialog.Builder longClickDialog = new AlertDialog.Builder(MainActivity.this);

                //ダイアログの設定
                longClickDialog.setMessage(getString(R.string.message2));
                longClickDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    //OKボタン押下時処理
                    public void onClick(DialogInterface dialog, int which) {

                        // アクションを起こしたViewの取得
                        ViewGroup vg = (ViewGroup) clickedView.getParent();
                        int i = vg.indexOfChild(clickedView);
                        vg.removeViewAt(i);

                        //レコードの削除
                        delOneEntryById(db,clickedView.getId());

                        // 一行削除したので一つ減らす
                        MainActivity.this.groupCount--;

                        // The alarm may name the deleted event, so the list and the alarm are set again.
                        vg.removeAllViews();
                        // init resets groupCount to 1 and rebuilds every row, and the alarm may
                        // have named the deleted event, so both are set again.
                        init();
                    }
                });
                longClickDialog.setNegativeButton("Cancel", null);

                //表示
                longClickDialog.show();

                // Returning true consumes the long press so the short-click handler does not also
                // open the edit screen.
                return true;
            }
        };

        // リンク登録（長押し時処理）
        setRow.setOnLongClickListener(onLongClickListener);

    }

    // タイプが0のレコード削除
    private void deletePastType0(SQLiteDatabase db) {
        String table = "data_list_table";
        // One-off events whose date is before today are removed; comparing fixed-width digit
        // strings orders them like dates.
        String where = "nextDate < '" + nowDate + "' and type = '0'";

        // 不要レコードの削除
        db.delete(table,where,null);

    }

    // タイプが1のレコードの年を加算
    private void rollForwardType1(SQLiteDatabase db) {
        Cursor c = null;

        try {
            // 検索
            c = db.rawQuery("select * from data_list_table where nextDate < "+ "'" + nowDate + "' and type = '1';", null);

            // id,inputDateのカラムインデックス値を取得
            int idxId = c.getColumnIndex("id");
            int idxStartDate = c.getColumnIndex("inputDate");

            // 1つずつ更新
            while( c.moveToNext()){
                ContentValues values = new ContentValues();

                // 登録年に対して、現在年がいくつ上か
                int diffYear = Integer.parseInt(nowDate.substring(0, 4)) - Integer.parseInt(c.getString(idxStartDate).substring(0, 4));

                // 登録年にdiffYear分年を加算する
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(CommonUtils.stringToDate(c.getString(idxStartDate)));
                calendar.add(Calendar.YEAR, diffYear);
                Date retDate = calendar.getTime();

                // 該当データが本日以降か否かチェック
                // 今日のデータ＞次回日付の場合、次回日付をさらに１年加算する
                if(Integer.parseInt(CommonUtils.dateToString(retDate)) < Integer.parseInt(nowDate) ){
                    Calendar calendar2 = Calendar.getInstance();
                    calendar2.setTime(CommonUtils.stringToDate(c.getString(idxStartDate)));
                    calendar2.add(Calendar.YEAR, diffYear + 1);
                    values.put("nextDate", CommonUtils.dateToString(calendar2.getTime()));
                }else{
                    values.put("nextDate", CommonUtils.dateToString(retDate));
                }

                String where = "id = " + c.getInt(idxId);

                // レコードの更新
                db.update("data_list_table", values, where, null);

            }
        } finally {
            if( c != null) {
                c.close();
            }
        }
    }

    // タイプが2のレコードの月を加算
    private void rollForwardType2(SQLiteDatabase db) {
        Cursor c = null;

        try {
            // 検索
            c = db.rawQuery("select * from data_list_table where nextDate < "+ "'" + nowDate + "' and type = '2';", null);

            // id,inputDateのカラムインデックス値を取得
            int idxId = c.getColumnIndex("id");
            int idxStartDate = c.getColumnIndex("inputDate");

            // 1つずつ更新
            while( c.moveToNext()){
                ContentValues values = new ContentValues();

                // 登録日と同じ日付で一致する
                String date = nowDate.substring(0,6) + c.getString(idxStartDate).substring(6);

                // 同じ日付が存在しない場合は、前月のラストの日にする
                String retDate = CommonUtils.calcLastDate(date);

                // 該当データが本日以降か否かチェック
                // 今日のデータ＞次回日付の場合、次回日付をさらに１ヶ月加算する
                if(Integer.parseInt(retDate) < Integer.parseInt(nowDate) ){
                    // 次回日付のため、現在年月＋１ヶ月とする
                    // 現在日付
                    Calendar calendar = Calendar.getInstance();
                    // Starting from the first of the month keeps the month add from overflowing a
                    // short month; the registered day is put back after.
                    calendar.setTime(CommonUtils.stringToDate(nowDate.substring(0,6) + "01"));
                    calendar.add(Calendar.MONTH, 1);

                    retDate = CommonUtils.calcLastDate(CommonUtils.dateToString(calendar.getTime()).substring(0,6) + c.getString(idxStartDate).substring(6));
                }
                values.put("nextDate", retDate);


                String where = "id = " + c.getInt(idxId);

                // レコードの更新
                db.update("data_list_table", values, where, null);

            }
        } finally {
            if( c != null) {
                c.close();
            }
        }
    }

    // タイプが3のレコードを次の該当曜日にする
    private void rollForwardType3(SQLiteDatabase db) {
        Cursor c = null;

        try {
            // 検索
            c = db.rawQuery("select * from data_list_table where nextDate < "+ "'" + nowDate + "' and type = '3';", null);

            // id,weekのカラムインデックス値を取得
            int idxId = c.getColumnIndex("id");
            int idxWeek = c.getColumnIndex("week");

            // 1つずつ更新
            while( c.moveToNext()){
                ContentValues values = new ContentValues();

                // 該当曜日の現在日時を取得
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(CommonUtils.stringToDate(nowDate));
                // Steps one day at a time from today until the weekday matches, so today itself is
                // kept when it already matches and at most six steps are taken.
                while(c.getInt(idxWeek) + 1 != calendar.get(Calendar.DAY_OF_WEEK)){
                    calendar.add(Calendar.DATE, 1);
                }

                values.put("nextDate", CommonUtils.dateToString(calendar.getTime()));

                String where = "id = " + c.getInt(idxId);

                // レコードの更新
                db.update("data_list_table", values, where, null);

            }
        } finally {
            if( c != null) {
                c.close();
            }
        }
    }

    // アラーム登録処理用
    private String[] selectOne(SQLiteDatabase db,String aBaseDate) {
        // 返却用
        String[] dateInfo = {"","0",""};

        Cursor c = null;

        try {
            // 検索 count数も取得
            c = db.rawQuery("select nextDate, count(*) from data_list_table where nextDate >= "+ "'" + aBaseDate + "' group by nextDate order by nextDate  asc limit 1;", null);

            // idxに値を設定（配列の場合[0]＝日付,[1]＝日付の件数 ）
            // nextDateのカラムインデックス値を取得
            int idx = c.getColumnIndex("nextDate");
            // nextDate件数のカラムインデックスを取得
            int idxCnt = c.getColumnIndex("count(*)");
            // データ取得
            while( c.moveToNext()){
                dateInfo[0] = c.getString(idx);
                dateInfo[1] = c.getString(idxCnt);
            }
            // The first cursor is closed here because c is reused; the finally block closes the
            // second.
            c.close();

            // 上で取得した日付のタイトル取得

            c = db.rawQuery("select * from data_list_table where nextDate >= "+ "'" + aBaseDate + "' order by nextDate asc limit 1;", null);
            // titleのカラムインデックス値を取得
            idx = c.getColumnIndex("title");
            // 1つずつ取得
            while( c.moveToNext()){
                dateInfo[2] = c.getString(idx);
            }

        } finally {
            if( c != null) {
                c.close();
            }
        }

        return dateInfo;
    }

    // 画面表示処理
    private void select(SQLiteDatabase db) {

        Cursor c = null;

        try {
            // 本日以降のレコードを取得する
            c = db.rawQuery("select * from data_list_table where nextDate >= "+ "'" + nowDate + "' order by nextDate asc;", null);
            readCursor(c);
        } finally {
            if( c != null) {
                c.close();
            }
        }
    }

    /**
     * Inflates one row per cursor record, advancing groupCount with each so it keeps matching the
     * number of children; always returns 0.
     */
    private int readCursor(Cursor c) {
        // id,title,type,nextDate,inputDate,weekのカラムインデックス値を取得
        int idxId = c.getColumnIndex("id");
        int idxTitle = c.getColumnIndex("title");
        int idxType = c.getColumnIndex("type");
        int idxNextDate = c.getColumnIndex("nextDate");
        int idxStartDate = c.getColumnIndex("inputDate");
        int idxWeek = c.getColumnIndex("week");
        // 1つずつ取得
        while( c.moveToNext()){
            int id = c.getInt(idxId);
            String title = c.getString(idxTitle);
            String type = c.getString(idxType);
            String nextDate = c.getString(idxNextDate);
            String start = c.getString(idxStartDate);
            int week = c.getInt(idxWeek);

            // 画面に表示
            setLine(tableLayout,groupCount,id,title,nextDate,type,start,week);

            groupCount++;

        }
        return 0;
    }

    //削除(id)
    private void delOneEntryById(SQLiteDatabase db,int id) {
        // Removes only the row whose id matches; the list and alarm are rebuilt by the caller
        // through init.
        String where = "id = " + id;

        // テーブル指定してレコードを削除
        db.delete("data_list_table",where,null);
    }


    // Intentの呼び出し元から帰ってきた際に自動的に呼び出されるメソッド
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All screens here are started with code 1; only RESULT_OK rebuilds, and views are removed
        // first because setLine locates rows by groupCount.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // 表示中の行を全削除

                tableLayout.removeAllViews();

                // 画面を更新
                init();

            }
        }
    }

}
