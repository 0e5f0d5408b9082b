/*
 * Edits three notification settings kept in the default SharedPreferences: the tuuti switch, a
 * notifyToday flag toggled by tapping txt1, and a notifyTime string picked through the TimePick
 * dialog. onCreate reads the stored values into the views and fields. Changes stay in memory until
 * save writes all three keys and finishes with RESULT_OK. Back asks for confirmation and finishes
 * with RESULT_CANCELED, which drops any change.
 */
package com.melnodor.atdays;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.util.Locale;

/**
 * Implements OnTimeSetListener so the TimePick dialog can report the chosen time back to this
 * activity.
 */
public class SettingActivity extends AppCompatActivity implements TimePickerDialog.OnTimeSetListener, View.OnClickListener {

    // 設定値【boolean】
    Switch tuuti;
    // 設定値【boolean】
    TextView txt1;
    // 設定値【文字列】
    TextView txt2;

    private ImageButton backButton;
    private ImageButton saveButton;

    // 設定値【boolean】
    boolean notifyToday;
    // 設定値【文字列】
    String notifyTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        tuuti = findViewById(R.id.swi);
        txt1 = findViewById(R.id.txt1);
        txt2 = findViewById(R.id.txt2);

        // 保存ボタン
        saveButton = findViewById(R.id.saveButton);
        // 戻るボタン
        backButton = findViewById(R.id.backButton);

        // クリックリスナー登録
        saveButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The keys and defaults must match those written in onClick: "tuuti" and "txt1" default to
        // false, and "txt2" defaults to "7:00".
        tuuti.setChecked(pref.getBoolean("tuuti", false));
        notifyToday = pref.getBoolean("txt1", false);
        notifyTime = pref.getString("txt2", "7:00");

        System.out.println(tuuti.isChecked());
        System.out.println(notifyToday);
        System.out.println(notifyTime);

        // txt1 shows one of two strings for the flag, and the click listener below uses the same
        // pair.
        if (notifyToday) {
            txt1.setText(getString(R.string.tuuti2_3_1));
        } else {
            txt1.setText(getString(R.string.tuuti2_3_2));
        }
        txt2.setText(notifyTime);

        txt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping txt1 toggles notifyToday in memory only. Back discards the change, and
                // save persists it.
                notifyToday = !notifyToday;
                if (notifyToday) {
                    txt1.setText(getString(R.string.tuuti2_3_1));
                } else {
                    txt1.setText(getString(R.string.tuuti2_3_2));
                }
            }
        });

        txt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerDialog(v);
            }
        });


    }

    @Override
    public void onClick(View v) {

        // All three keys are written through one editor. apply updates the preferences in memory
        // at once and writes them to disk in the background.
        if (v== saveButton) {
            // 設定データ保存
            // 書き込み準備
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = pref.edit();

            editor.putBoolean("tuuti", tuuti.isChecked());
            editor.putBoolean("txt1", notifyToday);
            editor.putString("txt2", notifyTime);
            editor.apply();

            Toast.makeText(getApplicationContext(), R.string.saveMessage, Toast.LENGTH_SHORT).show();

            Intent intent = new Intent();
            setResult(RESULT_OK, intent);

            finish();
        } else if (v==backButton) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.message3))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            setResult(RESULT_CANCELED, intent);
                            finish();
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        }
    }

    /**
     * Called by the TimePickerDialog built in TimePick with the chosen 24-hour time. Minutes are
     * padded and the hour is not, so 7:05 gives "7:05" and 19:30 gives "19:30", the same form as
     * the "7:00" default. Locale.US keeps the digits ASCII.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // 選択された時刻をテキストビューに設定
        String time = String.format(Locale.US, "%d:%02d", hourOfDay, minute);
        txt2.setText(time);
        notifyTime = time;
    }

    // ボタン押下時
    public void showTimePickerDialog(View v) {
        // タイムピッカーダイアログのインスタンスを作成
        DialogFragment newFragment = new TimePick();

        // タイムピッカーを表示する
        newFragment.show(getSupportFragmentManager(), "timePicker");
    }
}
