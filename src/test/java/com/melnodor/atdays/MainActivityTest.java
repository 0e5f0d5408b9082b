/*
 * Drives MainActivity under Robolectric and checks how it orders, labels, rolls forward and
 * deletes the rows that Events puts in the database. Most tests insert rows first and then start
 * the activity, because the list and the roll-forward are computed from the table when it loads.
 * rollForwardRules instead fixes nowDate and calls onActivityResult to rerun that load on a known
 * calendar day.
 */
package com.melnodor.atdays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnAnEmptyList() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(0, Screens.rows(main));
        assertNotNull(main.findViewById(R.id.fab));
        assertNotNull(main.findViewById(R.id.setButton));
    }

    @Test
    public void listsEventsFromTodayByDateWithTheirLabels() {
        // The rows are inserted in a different order from these offsets, so the expected order
        // (monthly, weekly, once, yearly) can only come from the next dates.
        Calendar monthly = Events.today(1), weekly = Events.today(2), once = Events.today(3), yearly = Events.today(40);
        // Yearly rows store 0000MMDD; 40 days ahead keeps this one last.
        Events.insert("1", String.format("0000%02d%02d", yearly.get(Calendar.MONTH) + 1, yearly.get(Calendar.DATE)), null, "yearly");
        Events.insert("0", Events.day(3), null, "once");
        Events.insert("2", String.format("000000%02d", monthly.get(Calendar.DATE)), null, "monthly");
        // A weekly row stores 00000000 with a week index where Sunday is 0, so DAY_OF_WEEK (Sunday
        // = 1) is shifted down by one.
        Events.insert("3", "00000000", weekly.get(Calendar.DAY_OF_WEEK) - 1, "weekly");

        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        String[] weekNames = main.getResources().getStringArray(R.array.weekName);
        assertEquals(4, Screens.rows(main));
        // The day count is right-aligned in a fixed width, which is why 1 gets one more space than
        // 40 does.
        assertArrayEquals(new String[]{"毎月 " + monthly.get(Calendar.DATE) + "日", "monthly", "あと    1日"}, Screens.row(main, 0));
        assertArrayEquals(new String[]{"毎週 " + weekNames[weekly.get(Calendar.DAY_OF_WEEK) - 1], "weekly", "あと    2日"}, Screens.row(main, 1));
        assertArrayEquals(new String[]{once.get(Calendar.YEAR) + "年" + (once.get(Calendar.MONTH) + 1) + "月" + once.get(Calendar.DATE) + "日", "once", "あと    3日"}, Screens.row(main, 2));
        assertArrayEquals(new String[]{"毎年 " + (yearly.get(Calendar.MONTH) + 1) + "月" + yearly.get(Calendar.DATE) + "日", "yearly", "あと   40日"}, Screens.row(main, 3));
    }

    @Test
    public void openingRollsEventsForward() {
        Calendar yesterday = Events.today(-1);
        // A once row dated yesterday is expected to be deleted, while a yearly row for the same
        // month and day moves a year on.
        int once = Events.insert("0", Events.day(-1), null, "once");
        int yearly = Events.insert("1", String.format("0000%02d%02d", yesterday.get(Calendar.MONTH) + 1, yesterday.get(Calendar.DATE)), null, "yearly");

        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        yesterday.add(Calendar.YEAR, 1);
        assertNull(Events.nextDate(once));
        assertEquals(CommonUtils.dateToString(yesterday.getTime()), Events.nextDate(yearly));
        // Only the yearly row is left to show.
        assertEquals(1, Screens.rows(main));
    }

    @Test
    public void rollForwardRules() {
        // Started on an empty table, so the load below is the one that sees these rows.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        int[] ids = {
                Events.insert("0", "20270429", null, "once passed"),
                Events.insert("0", "20270430", null, "once today"),
                Events.insert("1", "00000429", null, "yearly passed"),
                Events.insert("1", "00000501", null, "yearly ahead"),
                Events.insert("1", "00000229", null, "yearly leap day"),
                Events.insert("2", "00000031", null, "monthly 31st"),
                Events.insert("2", "00000015", null, "monthly passed"),
                Events.insert("3", "00000000", 0, "weekly sunday"),
                Events.insert("3", "00000000", 5, "weekly friday")};

        // 2027-04-30 is a Friday, the last day of a 30-day month; 2028 is a leap year.
        main.nowDate = "20270430";
        main.onActivityResult(1, Activity.RESULT_OK, null);

        // Traced for 2027-04-30: a past once row is deleted, today's once row stays, yearly 0429
        // moves to 2028, 0501 stays in 2027, 0229 goes to the 2028 leap day, monthly 31 falls back
        // to April 30, monthly 15 moves to May 15, Sunday (0) is two days after this Friday, and
        // Friday (5) is today.
        String[] expected = {null, "20270430", "20280429", "20270501", "20280229", "20270430", "20270515", "20270502", "20270430"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals("row " + i, expected[i], Events.nextDate(ids[i]));
        }
        // Nine rows inserted, one deleted.
        assertEquals(8, Screens.rows(main));

        main.nowDate = "20270501";
        main.onActivityResult(1, Activity.RESULT_OK, null);
        // The next month uses the stored day 31 again, not the April 30 it was clamped to.
        assertEquals("20270531", Events.nextDate(ids[5]));
    }

    @Test
    public void longPressDeletesARowAfterOk() {
        int keep = Events.insert("0", Events.day(1), null, "keep");
        int gone = Events.insert("0", Events.day(2), null, "gone");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        // Row 1 is the gone event, two days out against keep's one.
        Screens.rowView(main, 1).performLongClick();
        // Cancelling the dialog must leave both the list row and the database row.
        assertEquals("削除しますか？", Screens.answer(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(2, Screens.rows(main));
        assertNotNull(Events.nextDate(gone));

        Screens.rowView(main, 1).performLongClick();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, Screens.rows(main));
        assertEquals("keep", Screens.row(main, 0)[1]);
        assertNull(Events.nextDate(gone));
        assertNotNull(Events.nextDate(keep));
    }

    @Test
    public void bannerAdsShowOnBothScreens() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.fab).performClick();
        RegistActivity regist = Screens.open(main, RegistActivity.class);

        // The adView is read as a TextView, whose text becomes Ad once loadAd has run on that
        // screen.
        assertEquals("Ad", ((TextView) main.findViewById(R.id.adView)).getText().toString());
        assertEquals("Ad", ((TextView) regist.findViewById(R.id.adView)).getText().toString());
    }
}
