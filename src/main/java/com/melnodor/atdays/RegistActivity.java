/*
 * Creates, edits and deletes one row of data_list_table: a title, a memo, a type from "0" to "3"
 * and the date fields that type uses. onCreate sets up the pickers and, in "update" mode, loads
 * the row for the passed id through selectOne and readCursor, which also calls disp to show the
 * right pickers. The type buttons change myType and call disp. Save runs doAddEntry, which checks
 * the picked date with checkDay, then inserts or updates, and after an insert may start the review
 * flow. Save and delete finish with RESULT_OK; a confirmed back finishes with RESULT_CANCELED.
 */
package com.melnodor.atdays;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * One click handler serves all seven buttons and tells them apart by comparing the clicked view by
 * identity.
 */
public class RegistActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageButton saveButton;
    private ImageButton backButton;
    private ImageButton delButton;

    private Button btn1;
    private Button btn2;
    private Button btn3;
    private Button btn4;


    /**
     * Selected type, "0" to "3". Type "0" uses the year, month and day pickers, "1" uses month and
     * day, "2" uses the day only, and "3" uses the weekday picker. disp and doAddEntry both branch
     * on it, and it is written to the type column as is.
     */
    String myType;

    /**
     * Year, month, weekday and day pickers; pick2_2 shares the month slot and is shown only for
     * type "3".
     */
    NumberPicker pick1;
    NumberPicker pick2;
    NumberPicker pick2_2;
    NumberPicker pick3;

    /**
     * Set from the "mode" extra. "update" loads the existing row and keeps delete visible, while
     * doAddEntry inserts only for "add" and updates for any other value.
     */
    String myMode;

    /**
     * Row id from the "count" extra, 0 when the extra is absent; it is used for loading, updating
     * and deleting.
     */
    int myId = 0;

    // 広告
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist);

        // 広告初期化
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // 曜日取得
        weekNames = getResources().getStringArray(R.array.weekName);

        // 保存ボタン
        saveButton = findViewById(R.id.saveButton);
        // 戻るボタン
        backButton = findViewById(R.id.backButton);
        // 削除ボタン
        delButton = findViewById(R.id.delButton);

        // button1
        btn1 = findViewById(R.id.btn1);

        // button2
        btn2 = findViewById(R.id.btn2);

        // button3
        btn3 = findViewById(R.id.btn3);

        // button4
        btn4 = findViewById(R.id.btn4);

        // クリックリスナー登録
        saveButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        delButton.setOnClickListener(this);
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn4.setOnClickListener(this);

        myType = "0";

        // 前の画面からデータを受け取る
        Intent intent = getIntent();
        myId = intent.getIntExtra("count",0);
        myMode = intent.getStringExtra("mode");

        pick1 = findViewById(R.id.pick1);
        pick2 = findViewById(R.id.pick2);
        pick2_2 = findViewById(R.id.pick2_2);
        pick3 = findViewById(R.id.pick3);

        String now = CommonUtils.getNowDate();
        // The first four characters of the current date are taken as the year, so the year picker
        // offers this year through ten years ahead. An edited entry's past year is added in readCursor.
        int year = Integer.parseInt(now.substring(0,4));
        pick1.setMaxValue(year + 10);
        pick1.setMinValue(year);
        pick2.setMaxValue(12);
        pick2.setMinValue(1);
        pick3.setMaxValue(31);
        pick3.setMinValue(1);

        // Displayed values must be set before the range 0..6. weekNames needs seven names so
        // each picker value maps to one weekday index.
        pick2_2.setDisplayedValues(weekNames);
        pick2_2.setMaxValue(6);
        pick2_2.setMinValue(0);

        // The weekday picker starts hidden because the default type "0" uses the year/month/day
        // pickers.
        pick2_2.setVisibility(View.GONE);

        // The helper is closed right after the row is loaded, so each later save or delete opens
        // its own connection.
        if ("update".equals(myMode)) {
            // DataListDBHelperクラスのインスタンスを生成
            DataListDBHelper helper = new DataListDBHelper(getApplicationContext());
            // 書き込み可能な形でデータベースに接続
            SQLiteDatabase db = helper.getWritableDatabase();

            selectOne(db, myId);
            helper.close();
        } else {
            // INVISIBLE keeps the button's space in the layout and stops it from taking clicks, so
            // delete can be reached only in update mode.
            delButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {

        if (v== saveButton) {
            // DataListDBHelperクラスのインスタンスを生成
            DataListDBHelper helper = new DataListDBHelper(getApplicationContext());

            // 書き込み可能な形でデータベースに接続
            SQLiteDatabase db = helper.getWritableDatabase();

            // The helper is closed before the result is checked, so a rejected save still releases
            // the connection.
            int ret = doAddEntry(db, myId);
            helper.close();
            // A result of -1 means doAddEntry rejected the input and has already shown its
            // warning, so the screen stays open for correction.
            if (ret == 0) {
                Toast.makeText(getApplicationContext(), R.string.saveMessage, Toast.LENGTH_SHORT).show();

                Intent intent = new Intent();
                setResult(RESULT_OK, intent);

                finish();
            }
        } else if (v==backButton) {
            // Leaving asks for confirmation first. OK finishes with RESULT_CANCELED, and Cancel,
            // which has no listener, only dismisses the dialog.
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
        } else if (v==delButton) {
            // The row for myId is deleted only after OK, and the activity reports RESULT_OK, the
            // same code a save returns.
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.message2))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // DataListDBHelperクラスのインスタンスを生成
                            DataListDBHelper helper = new DataListDBHelper(getApplicationContext());

                            // 書き込み可能な形でデータベースに接続
                            SQLiteDatabase db = helper.getWritableDatabase();

                            delOneEntryById(db, myId);
                            helper.close();

                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);

                            finish();
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        } else if (v == btn1) {
            // Each type button only changes myType and redraws, and picker values are left alone,
            // so switching back shows what was picked before.
            myType = "0";
            disp();
        } else if (v == btn2) {
            myType = "1";
            disp();
        } else if (v == btn3) {
            myType = "2";
            disp();
        } else if (v == btn4) {
            myType = "3";
            disp();
        }
    }

    /**
     * Shows the pickers and headers that myType uses and highlights its button with shape_btn,
     * while the other three get shape_btn2. Unused pickers are set INVISIBLE so the columns keep
     * their places. A myType outside "0" to "3" changes nothing.
     */
    private void disp() {

        Resources r = getResources();
        Drawable shape_btn =  ResourcesCompat.getDrawable(r, R.drawable.shape_btn, null);
        Drawable shape_btn2 =  ResourcesCompat.getDrawable(r, R.drawable.shape_btn2, null);

        if ("0".equals(myType)) {
            pick1.setVisibility(View.VISIBLE);
            pick2.setVisibility(View.VISIBLE);
            pick2_2.setVisibility(View.GONE);
            pick3.setVisibility(View.VISIBLE);
            TextView tv1 = findViewById(R.id.head1);
            tv1.setVisibility(View.VISIBLE);
            TextView tv2 = findViewById(R.id.head2);
            tv2.setVisibility(View.VISIBLE);
            TextView tv3 = findViewById(R.id.head3);
            tv3.setVisibility(View.VISIBLE);
            // head2 is set back to "Month" because type "3" relabels it "Week".
            tv2.setText("Month");

            btn1.setBackground(shape_btn);
            btn2.setBackground(shape_btn2);
            btn3.setBackground(shape_btn2);
            btn4.setBackground(shape_btn2);

        } else if ("1".equals(myType)) {
            pick1.setVisibility(View.INVISIBLE);
            pick2.setVisibility(View.VISIBLE);
            pick2_2.setVisibility(View.GONE);
            pick3.setVisibility(View.VISIBLE);
            TextView tv1 = findViewById(R.id.head1);
            tv1.setVisibility(View.INVISIBLE);
            TextView tv2 = findViewById(R.id.head2);
            tv2.setVisibility(View.VISIBLE);
            TextView tv3 = findViewById(R.id.head3);
            tv3.setVisibility(View.VISIBLE);
            tv2.setText("Month");

            btn1.setBackground(shape_btn2);
            btn2.setBackground(shape_btn);
            btn3.setBackground(shape_btn2);
            btn4.setBackground(shape_btn2);

        } else if ("2".equals(myType)) {
            pick1.setVisibility(View.INVISIBLE);
            pick2.setVisibility(View.INVISIBLE);
            pick2_2.setVisibility(View.GONE);
            pick3.setVisibility(View.VISIBLE);
            TextView tv1 = findViewById(R.id.head1);
            tv1.setVisibility(View.INVISIBLE);
            TextView tv2 = findViewById(R.id.head2);
            tv2.setVisibility(View.INVISIBLE);
            TextView tv3 = findViewById(R.id.head3);
            tv3.setVisibility(View.VISIBLE);

            btn1.setBackground(shape_btn2);
            btn2.setBackground(shape_btn2);
            btn3.setBackground(shape_btn);
            btn4.setBackground(shape_btn2);

        } else if ("3".equals(myType)) {
            pick1.setVisibility(View.INVISIBLE);
            // GONE rather than INVISIBLE frees the month slot so the weekday picker, made visible
            // next, takes its place.
            pick2.setVisibility(View.GONE);
            pick2_2.setVisibility(View.VISIBLE);
            pick3.setVisibility(View.INVISIBLE);
            TextView tv1 = findViewById(R.id.head1);
            tv1.setVisibility(View.INVISIBLE);
            TextView tv2 = findViewById(R.id.head2);
            tv2.setVisibility(View.VISIBLE);
            TextView tv3 = findViewById(R.id.head3);
            tv3.setVisibility(View.INVISIBLE);
            tv2.setText("Week");

            btn1.setBackground(shape_btn2);
            btn2.setBackground(shape_btn2);
            btn3.setBackground(shape_btn2);
            btn4.setBackground(shape_btn);

        }
    }

    // 最大ID取得
    private int selectMax(SQLiteDatabase db) {
        // Reads MAX(id) from the first result row and returns 0 when the cursor has no row.
        // doAddEntry calls it right after an insert, so the value is the largest id in the table
        // at that moment. The column index is found by the text "MAX(id)", the name SQLite gives
        // an unaliased result column.
        int ret = 0;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select MAX(id) from data_list_table;",  null);
            // Id列のインデックスの値を取得
            int max = cursor.getColumnIndex("MAX(id)");
            // 先頭行のみ取得
            if (cursor.moveToNext()) {
                ret = cursor.getInt(max);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    private void selectOne(SQLiteDatabase db, int fid) {
        Cursor cursor = null;
        try {
            // Loads the rows whose id equals fid into readCursor; the finally block closes the
            // cursor even if reading throws.
            cursor = db.rawQuery("select * from data_list_table where id = " + fid + ";", null);
            readCursor(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Seven weekday labels from R.array.weekName, loaded in onCreate before pick2_2 uses them;
     * their index, 0 to 6, is the value stored in the week column.
     */
    private String[] weekNames = new String[7];
    // カーソルにて取得したデータを読み込み表示する
    private int readCursor(Cursor cursor) {

        // Column indices are looked up once before the loop; each row read overwrites the fields,
        // so the last row wins.
        int idxTitle = cursor.getColumnIndex("title");
        int idxMemo = cursor.getColumnIndex("memo");
        int idxType = cursor.getColumnIndex("type");
        int idxInputDate = cursor.getColumnIndex("inputDate");
        int idxWeek = cursor.getColumnIndex("week");

        // データを最後まで取得するまでループ
        while (cursor.moveToNext()) {
            String title = cursor.getString(idxTitle);
            EditText titleText = findViewById(R.id.title);
            titleText.setText(title);

            // データベースの行から memo 列の値を取得
            String memo = cursor.getString(idxMemo);
            EditText memoText = findViewById(R.id.memo);
            memoText.setText(memo);

            // データベースの行から type 列の値を取得
            myType = cursor.getString(idxType);

            // disp runs before the pickers are set, using the type read from the row, so the
            // matching pickers are visible.
            disp();

            // データベースの行から inputDate 列の値を取得
            String inputDate = cursor.getString(idxInputDate);

            System.out.println(inputDate);

            // inputDate is read by position as yyyyMMdd, matching what doAddEntry writes:
            // "20250307" gives year 2025, month 3, day 7. Types "1" and "2" skip the parts stored
            // as zeros, and type "3" reads the week column instead.
            if ("0".equals(myType)) {
                // A stored year before this year lowers the picker's minimum, so saving keeps it.
                pick1.setMinValue(Math.min(pick1.getMinValue(), Integer.parseInt(inputDate.substring(0,4))));
                pick1.setValue(Integer.parseInt(inputDate.substring(0,4)));
                pick2.setValue(Integer.parseInt(inputDate.substring(4,6)));
                pick3.setValue(Integer.parseInt(inputDate.substring(6,8)));
            } else if("1".equals(myType)) {
                pick2.setValue(Integer.parseInt(inputDate.substring(4,6)));
                pick3.setValue(Integer.parseInt(inputDate.substring(6,8)));
            } else if("2".equals(myType)) {
                pick3.setValue(Integer.parseInt(inputDate.substring(6,8)));
            } else if ("3".equals(myType)) {
                pick2_2.setValue(cursor.getInt(idxWeek));
            }
        }
        return 0;
    }


    /**
     * Builds the row from the title, memo, myType and the visible pickers. It returns -1 with a
     * toast when the title is empty or the date does not exist, and returns 0 after the insert or
     * update. Dates are stored as eight-character yyyyMMdd text with unused parts as zeros, so
     * nextDate and inputDate hold the same string for types "0" to "2".
     */
    private int doAddEntry(SQLiteDatabase db, int id) {

        // 入力値を取得
        EditText titleText = findViewById(R.id.title);
        String title = titleText.getText().toString();

        if (title.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.saveWarn, Toast.LENGTH_SHORT).show();

            return -1;
        }

        EditText memoText = findViewById(R.id.memo);
        String memo = memoText.getText().toString();

        // 入力値をContentValuesオブジェクトにまとめてインサートを行う
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("memo", memo);
        values.put("type", myType);

        // Example: year 2025, month 3, day 7 gives "20250307", because pick1's int is joined to
        // the two zero-padded strings.
        if ("0".equals(myType)) {
            if (!checkDay(pick1.getValue() + String.format("%02d", pick2.getValue()) + String.format("%02d", pick3.getValue()))) {
                Toast.makeText(getApplicationContext(), R.string.saveWarn2, Toast.LENGTH_SHORT).show();
                return -1;
            }
            values.put("nextDate", pick1.getValue() + String.format("%02d", pick2.getValue()) + String.format("%02d", pick3.getValue()));
            values.put("inputDate", pick1.getValue() + String.format("%02d", pick2.getValue()) + String.format("%02d", pick3.getValue()));

        } else if ("1".equals(myType)) {
            // The leap year 2000 is used only for checking, so 02/29 passes and 02/30 fails; the
            // year part stored is "0000".
            if (!checkDay("2000" + String.format("%02d", pick2.getValue()) + String.format("%02d", pick3.getValue()))) {
                Toast.makeText(getApplicationContext(), R.string.saveWarn2, Toast.LENGTH_SHORT).show();
                return -1;
            }
            values.put("nextDate", "0000" + String.format("%02d", pick2.getValue()) + String.format("%02d", pick3.getValue()));
            values.put("inputDate", "0000" + String.format("%02d", pick2.getValue()) + String.format("%02d", pick3.getValue()));
        } else if ("2".equals(myType)) {
            // January 2000 has 31 days, so every day the picker allows, 1 to 31, passes this
            // check.
            if (!checkDay("200001" + String.format("%02d", pick3.getValue()))) {
                Toast.makeText(getApplicationContext(), R.string.saveWarn2, Toast.LENGTH_SHORT).show();
                return -1;
            }
            values.put("nextDate", "000000" + String.format("%02d", pick3.getValue()));
            values.put("inputDate", "000000" + String.format("%02d", pick3.getValue()));
        } else if ("3".equals(myType)) {
            // Type "3" stores the weekday index 0 to 6 and puts no inputDate, so an update leaves
            // the row's earlier inputDate as it was.
            values.put("week", pick2_2.getValue());
            values.put("nextDate", "00000000");
        }

        if ("add".equals(myMode)) {
            db.insert("data_list_table", null, values);
            int count = selectMax(db);
            System.out.println("id : " + count);

            // When the largest id is 5 or 12 after an insert, the in-app review flow is requested.
            // Both calls are asynchronous, so doAddEntry returns 0 and the activity finishes
            // without waiting for them.
            if (count == 5 || count == 12) {
                ReviewManager manager = ReviewManagerFactory.create(this);
                manager.requestReviewFlow().addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // We got the ReviewInfo object
                        ReviewInfo reviewInfo = task.getResult();
                        Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
                        flow.addOnCompleteListener(task2 -> {
                            // The flow has finished. The API does not indicate whether the user
                            // reviewed or not, or even whether the review dialog was shown. Thus, no
                            // matter the result, we continue our app flow.
                        });
                    }
                });
            }
        } else {
            // id is put into values too, so the update writes the same id back to the row.
            values.put("id", id);
            db.update("data_list_table", values, "id = " + id, null);
        }


        return 0;
    }


    private void delOneEntryById(SQLiteDatabase db, int fid) {
        db.delete("data_list_table", "id = " + fid, null );
    }

    /**
     * Returns whether str parses as yyyyMMdd with lenient parsing off, so a day out of range for
     * its month fails. For example, "20230230" is rejected instead of rolling over to 2 March.
     */
    private boolean checkDay(String str) {
        System.out.println(str);
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMdd");
        simpleDate.setLenient(false);
        try {
            simpleDate.parse(str);
        } catch (ParseException ex) {
            System.out.println("false");
            return false;
        }
        System.out.println("true");
        return true;

    }

}
