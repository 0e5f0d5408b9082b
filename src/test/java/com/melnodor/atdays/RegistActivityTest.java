/*
 * Drives RegistActivity, both opened from MainActivity through Screens and built straight from an
 * Intent, and checks what it saves, deletes or discards. Screens.open takes the intent
 * MainActivity started, and Screens.handBack returns the result so the list reloads. The four type
 * buttons map to the stored forms seen in these tests: btn1 a full date, btn2 month and day
 * (0000MMDD), btn3 a day of the month, and btn4 a weekday kept in the week column.
 */
package com.melnodor.atdays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RegistActivityTest {

    @Test
    public void addsAnEventFromTheFab() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.fab).performClick();
        RegistActivity regist = Screens.open(main, RegistActivity.class);
        // The fab opens the screen in add mode, where there is no row to delete.
        assertEquals("add", regist.getIntent().getStringExtra("mode"));
        assertEquals(View.INVISIBLE, regist.findViewById(R.id.delButton).getVisibility());

        Calendar date = Events.today(5);
        // btn2 picks the month-and-day type, so no year is set and pick1 is not needed.
        regist.findViewById(R.id.btn2).performClick();
        title(regist).setText("誕生日");
        picker(regist, R.id.pick2).setValue(date.get(Calendar.MONTH) + 1);
        picker(regist, R.id.pick3).setValue(date.get(Calendar.DATE));
        regist.findViewById(R.id.saveButton).performClick();

        assertEquals("保存しました", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(regist).getResultCode());
        assertTrue(regist.isFinishing());
        Screens.handBack(main, regist);
        assertEquals(1, Screens.rows(main));
        assertEquals("誕生日", Screens.row(main, 0)[1]);
        // The new row is the only one, five days ahead.
        assertEquals("あと    5日", Screens.row(main, 0)[2]);
    }

    @Test
    public void editsTheTappedRowInPlace() {
        int id = Events.insert("3", "00000000", 1, "ジム");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        RegistActivity regist = openRow(main);
        assertEquals("update", regist.getIntent().getStringExtra("mode"));
        // The count extra carries the row id the tapped row was loaded from.
        assertEquals(id, regist.getIntent().getIntExtra("count", 0));
        assertEquals("ジム", title(regist).getText().toString());
        assertEquals("memo of ジム", ((EditText) regist.findViewById(R.id.memo)).getText().toString());
        assertEquals(View.VISIBLE, picker(regist, R.id.pick2_2).getVisibility());
        // The week picker shows the stored week value as is.
        assertEquals(1, picker(regist, R.id.pick2_2).getValue());

        title(regist).setText("ヨガ");
        picker(regist, R.id.pick2_2).setValue(3);
        regist.findViewById(R.id.saveButton).performClick();
        Screens.handBack(main, regist);

        assertEquals("ヨガ", Events.column(id, "title"));
        // The picker value is written back unchanged and read as a string.
        assertEquals("3", Events.column(id, "week"));
        // The label comes from the weekName array at index 3.
        assertEquals("毎週 水曜日", Screens.row(main, 0)[0]);
        assertEquals("ヨガ", Screens.row(main, 0)[1]);
    }

    @Test
    public void editKeepsTheYearOfAPastFullDate() {
        // Built without MainActivity, so a past once row is not rolled away before the edit screen
        // loads it.
        int id = Events.insert("0", "20200105", null, "過去");
        Intent edit = new Intent().putExtra("mode", "update").putExtra("count", id);
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class, edit).setup().get();
        // The year picker must accept 2020 for the stored year to show.
        assertEquals(2020, picker(regist, R.id.pick1).getValue());
        regist.findViewById(R.id.saveButton).performClick();
        // Saving an untouched past date writes the same date back rather than moving it.
        assertEquals("20200105", Events.column(id, "inputDate"));
    }

    @Test
    public void deletesFromTheEditScreenAfterOk() {
        int id = Events.insert("0", Events.day(2), null, "歯医者");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        RegistActivity regist = openRow(main);

        regist.findViewById(R.id.delButton).performClick();
        // The confirm button deletes the row and finishes with RESULT_OK, so the list reload drops
        // it.
        assertEquals("削除しますか？", Screens.answer(DialogInterface.BUTTON_POSITIVE));

        assertEquals(Activity.RESULT_OK, shadowOf(regist).getResultCode());
        Screens.handBack(main, regist);
        assertNull(Events.nextDate(id));
        assertEquals(0, Screens.rows(main));
    }

    @Test
    public void backLeavesWithoutSaving() {
        int id = Events.insert("0", Events.day(2), null, "歯医者");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        RegistActivity regist = openRow(main);

        title(regist).setText("changed");
        regist.findViewById(R.id.backButton).performClick();
        assertEquals("保存せずに戻りますか？", Screens.answer(DialogInterface.BUTTON_POSITIVE));

        // Confirming the back dialog finishes with RESULT_CANCELED, so no edit is written.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(regist).getResultCode());
        assertTrue(regist.isFinishing());
        Screens.handBack(main, regist);
        assertEquals("歯医者", Events.column(id, "title"));
        assertEquals("歯医者", Screens.row(main, 0)[1]);
    }

    @Test
    public void fifthNewEventAsksForAReview() {
        // Four rows already exist, so the save below adds the fifth.
        for (int i = 0; i < 4; i++) {
            Events.insert("0", Events.day(i + 1), null, "event " + i);
        }
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.fab).performClick();
        RegistActivity regist = Screens.open(main, RegistActivity.class);
        title(regist).setText("5th");
        // btn3 is the day-of-month type, saved with the day picker's current value.
        regist.findViewById(R.id.btn3).performClick();
        regist.findViewById(R.id.saveButton).performClick();

        // The review request is seen as a PlayCore log line naming requestInAppReview; the screen
        // still finishes with RESULT_OK afterwards.
        assertTrue(ShadowLog.getLogsForTag("PlayCore").stream().anyMatch(log -> log.msg.contains("requestInAppReview")));
        assertEquals(Activity.RESULT_OK, shadowOf(regist).getResultCode());
        assertTrue(regist.isFinishing());
    }

    @Test
    public void saveChecksTitleAndDate() {
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class, new Intent().putExtra("mode", "add")).setup().get();
        // An empty title is rejected before any date check.
        regist.findViewById(R.id.saveButton).performClick();
        assertEquals("タイトルを入力してください", ShadowToast.getTextOfLatestToast());

        title(regist).setText("x");
        // February 30 does not exist in 2027, so a full date is rejected.
        picker(regist, R.id.pick1).setValue(2027);
        picker(regist, R.id.pick2).setValue(2);
        picker(regist, R.id.pick3).setValue(30);
        ShadowToast.reset();
        regist.findViewById(R.id.saveButton).performClick();
        assertEquals("日付が正しくありません", ShadowToast.getTextOfLatestToast());

        // With no year, April 31 is still rejected, as April has 30 days.
        regist.findViewById(R.id.btn2).performClick();
        picker(regist, R.id.pick2).setValue(4);
        picker(regist, R.id.pick3).setValue(31);
        ShadowToast.reset();
        regist.findViewById(R.id.saveButton).performClick();
        assertEquals("日付が正しくありません", ShadowToast.getTextOfLatestToast());
        assertFalse(regist.isFinishing());
        // Row id 1 would be the first row of this test's empty table, so null means nothing was
        // saved.
        assertNull(Events.nextDate(1));

        // With no year, February 29 is accepted and stored as 00000229.
        picker(regist, R.id.pick2).setValue(2);
        picker(regist, R.id.pick3).setValue(29);
        regist.findViewById(R.id.saveButton).performClick();
        assertTrue(regist.isFinishing());
        assertEquals("00000229", Events.nextDate(1));
    }

    @Test
    public void typeButtonsShowOnlyTheirPickers() {
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class, new Intent().putExtra("mode", "add")).setup().get();
        // pick1 pick2 pick2_2 pick3, head1 head2 head3 (V visible, I invisible, G gone), head2's text
        String[][] expected = {
                {"VVGVVVV", "Month"}, {"IVGVIVV", "Month"}, {"IIGVIIV", "Month"}, {"IGVIIVI", "Week"}};
        // Button index n is the type under test, and views follows the column order of the
        // expected strings.
        int[] buttons = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4};
        int[] views = {R.id.pick1, R.id.pick2, R.id.pick2_2, R.id.pick3, R.id.head1, R.id.head2, R.id.head3};
        for (int type = 0; type < 4; type++) {
            regist.findViewById(buttons[type]).performClick();
            StringBuilder shown = new StringBuilder();
            for (int view : views) {
                shown.append("VIG".charAt(regist.findViewById(view).getVisibility() / 4));
            }
            assertEquals(expected[type][0], shown.toString());
            assertEquals(expected[type][1], ((TextView) regist.findViewById(R.id.head2)).getText().toString());
            for (int b = 0; b < 4; b++) {
                int colour = ((GradientDrawable) regist.findViewById(buttons[b]).getBackground()).getColor().getDefaultColor();
                // Only the button just pressed has the first fill; the other three share the
                // second.
                assertEquals(b == type ? 0xFFFFB74D : 0xFFE0E0E0, colour);
            }
        }
    }

    /**
     * A short click on the top row opens it for editing, while a long click asks to delete it.
     */
    private static RegistActivity openRow(MainActivity main) {
        Screens.rowView(main, 0).performClick();
        return Screens.open(main, RegistActivity.class);
    }

    private static EditText title(Activity regist) {
        return regist.findViewById(R.id.title);
    }

    private static NumberPicker picker(Activity regist, int id) {
        return regist.findViewById(id);
    }
}
