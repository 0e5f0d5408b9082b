/*
 * Shows a reminder notification when an alarm broadcast arrives and, if reminders are turned on,
 * schedules the next one. onReceive posts the text saved in the "message" preference. It then uses
 * selectOne to find the earliest stored event date from a chosen day on, rewrites "message" for
 * that event, and sets an exact alarm back to this receiver. Dates are kept as yyyyMMdd strings,
 * and the preferences are read by key.
 */
package com.melnodor.atdays;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AlarmBroadcastReceiver", "onReceive() pid=" + android.os.Process.myPid());

        // The request code passed along with the alarm intent.
        int requestCode = intent.getIntExtra("RequestCode", 0);

        // Create an intent to the MainActivity
        Intent notificationIntent = new Intent(context.getApplicationContext(), MainActivity.class);
        // Tapping the notification starts MainActivity in a fresh task and clears any activities
        // already in that task.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = context.getString(R.string.app_name);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // This is the text saved when this alarm was scheduled, so the notification describes the
        // event found at that time. The rescheduling below overwrites it only for the next alarm.
        String text = pref.getString("message","予定なし");

        //Notificationを作成
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Uri noticeUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        final String CHANNEL_ID = "default";
        // Android fixes a channel's sound, lights and importance when the ID is first created, and
        // later calls with the same ID keep those settings.
        NotificationChannel notificationChannel = new NotificationChannel(
                CHANNEL_ID, // チャンネルのID
                title, // チャンネル名
                NotificationManager.IMPORTANCE_DEFAULT //通知の重要度
        );
        // この通知チャンネルの説明
        notificationChannel.setDescription(text);
        // この通知のバイブレーションを使用可/不可
        notificationChannel.enableVibration(true);
        // アプリのランチャーアイコンに通知バッジ(未読表示)を表示するかどうか
        notificationChannel.canShowBadge();
        // この通知のライト点滅を有効化
        notificationChannel.enableLights(true);
        // ライト点滅の色を設定
        notificationChannel.setLightColor(Color.BLUE);
        // ロック画面上で通知を表示する設定を変更
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        // 第2引数で着信音を変更
        notificationChannel.setSound(noticeUri,null);
        notificationChannel.setShowBadge(true);

        if (notificationManager != null) {
            //Channel登録
            notificationManager.createNotificationChannel(notificationChannel);
            Notification notification = new Notification.Builder(context, CHANNEL_ID)
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.ic_whatshot_black_24dp)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setWhen(System.currentTimeMillis())
                    .build();


            // Because the id is the same each time, each new notification replaces the previous
            // one instead of stacking.
            notificationManager.notify(R.string.app_name, notification);
            //アラームを次の日に設定してブロードキャストを登録
            System.out.println(pref.getBoolean("tuuti", false));

            if(pref.getBoolean("tuuti", false)){
                Log.d("Alarm", "アラーム設定処理実施");
                Intent alarmIntent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
                alarmIntent.putExtra("RequestCode", 1);
                // Request code 1 with the same target gives an equal PendingIntent each time, so
                // setExact replaces any alarm still pending for it instead of adding another.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 1, alarmIntent,
                        PendingIntent.FLAG_IMMUTABLE);

                // choose the alarm time based on user option
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Calendar  searchDay = Calendar.getInstance();
                //今日の日時にしてから１日あげたい
                searchDay.setTime(CommonUtils.stringToDate(CommonUtils.getNowDate()));
                searchDay.add(Calendar.DATE, 1);
                String nextTime = pref.getString("txt2", "7:00");
                String baseMsg;
                int timeMinus =  -1;
                // With "txt1" true, events from tomorrow on are searched and the alarm fires on
                // the event day. Otherwise the search starts the day after tomorrow and the alarm
                // fires one day earlier. Either way the next alarm falls on tomorrow or later.
                if(pref.getBoolean("txt1", false)){
                    baseMsg = "本日の予定";
                    timeMinus = 0;
                }else{
                    searchDay.add(Calendar.DATE, 1);
                    baseMsg = "明日の予定";
                }
                Date dt = searchDay.getTime();

                DataListDBHelper helper = new DataListDBHelper(context.getApplicationContext());
                SQLiteDatabase db = helper.getWritableDatabase();

                /////次の日付と件数取得//////
                String[] nextDayCnt = selectOne(db, CommonUtils.dateToString(dt));
                helper.close();
                // A count of "0" means no event was found, so neither the message nor a new alarm
                // is set and the alarm chain stops here.
                if(!"0".equals(nextDayCnt[1])){
                    SharedPreferences.Editor editor = pref.edit();
                    StringBuffer sf = new StringBuffer();
                    sf.append(baseMsg);
                    sf.append("：『");
                    sf.append(nextDayCnt[2]);
                    sf.append("』");
                    // For a count of 3 and title T, the message becomes base + "：『T』他2件". A count
                    // of 1 adds no suffix.
                    if(!"1".equals(nextDayCnt[1])){
                        sf.append("他");
                        sf.append(Integer.parseInt(nextDayCnt[1])-1);
                        sf.append("件");
                    }
                    editor.putString("message", sf.toString());
                    editor.apply();


                    Calendar nextTrgDayCal = Calendar.getInstance();
                    nextTrgDayCal.setTime(CommonUtils.stringToDate(nextDayCnt[0]));
                    nextTrgDayCal.add(Calendar.DATE, timeMinus);
                    // The hour is everything before the last three characters and the minute is
                    // the last two. For event day D, "txt1" false and "7:30": midnight of D minus
                    // one day, plus 7 hours and 30 minutes, gives 7:30 on the day before D.
                    nextTrgDayCal.add(Calendar.HOUR  , Integer.parseInt(nextTime.substring(0, nextTime.length()-3)) );
                    nextTrgDayCal.add(Calendar.MINUTE  , Integer.parseInt(nextTime.substring(nextTime.length()-2)));
                    System.out.println(nextDayCnt[0]+":"+nextTrgDayCal.getTime());
                    am.setExact(AlarmManager.RTC_WAKEUP, nextTrgDayCal.getTimeInMillis(), pendingIntent);

                }

            }
        }

    }



    /**
     * Returns the earliest nextDate on or after trgDate, the number of rows with that date, and
     * one of their titles, or {"", "0", ""} when no row qualifies. Fixed-width yyyyMMdd text makes
     * string order match calendar order.
     */
    private String[] selectOne(SQLiteDatabase db, String trgDate ) {
        Cursor c = null;
        String[] dateInfo = {"","0", ""};
        try {
            String sql = "select nextDate, count(*) from data_list_table where nextDate >= '"+trgDate+"' group by nextDate order by nextDate  asc limit 1;";
            c = db.rawQuery(sql, null);
            int idx = c.getColumnIndex("nextDate");
            int idxCnt = c.getColumnIndex("count(*)");
            while (c.moveToNext()) {
                dateInfo[0] = c.getString(idx);
                dateInfo[1] = c.getString(idxCnt);
            }
            c.close();

            // Ordering only by nextDate means that when several rows share the earliest date,
            // which title comes back is not fixed.
            sql = "select * from data_list_table where nextDate >= '"+trgDate+"' order by nextDate asc limit 1;";
            c = db.rawQuery(sql, null);
            idx = c.getColumnIndex("title");
            while (c.moveToNext()) {
                dateInfo[2] = c.getString(idx);
            }
        } finally {
            // カーソルを解放
            if (c != null) c.close();
        }
        return dateInfo;
    }
}
