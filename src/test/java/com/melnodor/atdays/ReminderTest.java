/*
 * Checks the settings screen, the reminder that MainActivity schedules from the stored events, and
 * AlarmReceiver, all through the app's default SharedPreferences. tuuti turns reminders on, txt1
 * true means the same day and false the day before, and txt2 holds the time as H:MM. Each load of
 * MainActivity writes the next reminder text under message and sets one alarm for AlarmReceiver,
 * or sets none when no event is found. When that alarm fires, the receiver posts the stored text
 * and, with reminders on, schedules the next one.
 */
package com.melnodor.atdays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * The same preferences the app reads, so tests can set values before MainActivity starts and
     * read what it wrote.
     */
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void settingsAreSavedAndTheListRefreshes() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.setButton).performClick();
        SettingActivity setting = Screens.open(main, SettingActivity.class);
        Switch swi = setting.findViewById(R.id.swi);
        TextView txt1 = setting.findViewById(R.id.txt1);
        TextView txt2 = setting.findViewById(R.id.txt2);
        // Defaults with nothing stored: reminders off, day before, 7:00.
        assertFalse(swi.isChecked());
        assertEquals("前日", txt1.getText().toString());
        assertEquals("7:00", txt2.getText().toString());

        // A tap switches the timing label between day before and same day.
        txt1.performClick();
        assertEquals("当日", txt1.getText().toString());
        txt2.performClick();
        // Runs the main looper so the time picker dialog is shown before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(6, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The hour is not zero-padded and the minutes are.
        assertEquals("6:05", txt2.getText().toString());
        swi.setChecked(true);
        setting.findViewById(R.id.saveButton).performClick();

        assertEquals("保存しました", ShadowToast.getTextOfLatestToast());
        assertTrue(pref.getBoolean("tuuti", false));
        assertTrue(pref.getBoolean("txt1", false));
        assertEquals("6:05", pref.getString("txt2", null));
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        // Inserted while the settings screen is open, so one row after handBack shows the list was
        // reloaded from the table.
        Events.insert("0", Events.day(3), null, "added meanwhile");
        Screens.handBack(main, setting);
        assertEquals(1, Screens.rows(main));
        assertEquals(1, alarms().size());
    }

    @Test
    public void settingsBackKeepsTheStoredValues() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.setButton).performClick();
        SettingActivity setting = Screens.open(main, SettingActivity.class);
        ((TextView) setting.findViewById(R.id.txt1)).performClick();
        setting.findViewById(R.id.backButton).performClick();

        assertEquals("保存せずに戻りますか？", Screens.answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setting).getResultCode());
        // txt1 was never written, so the toggle made before going back was dropped.
        assertFalse(pref.contains("txt1"));
    }

    @Test
    public void openingSchedulesTheReminderForTheNextDate() {
        // Day-before mode at 0:00, with three events five days ahead and one nine days ahead.
        pref.edit().putBoolean("tuuti", true).putString("txt2", "0:00").apply();
        for (int i = 0; i < 3; i++) {
            Events.insert("0", Events.day(5), null, "same day " + i);
        }
        Events.insert("0", Events.day(9), null, "later");

        Robolectric.setupActivity(MainActivity.class);

        String message = pref.getString("message", "");
        assertTrue(message, message.startsWith("明日の予定：『same day "));
        // The text names one of the earliest events and counts the other two on that date.
        assertTrue(message, message.endsWith("』他2件"));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
        assertEquals(1, alarms.size());
        // The reminder is the day before the earliest date, at midnight: today plus 4.
        assertEquals(Events.today(4).getTimeInMillis(), alarms.get(0).triggerAtTime);
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void sameDayOrDayBeforeTiming() {
        pref.edit().putBoolean("tuuti", true).putBoolean("txt1", true).putString("txt2", "19:30").apply();
        Events.insert("0", Events.day(3), null, "event");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals("本日の予定：『event』", pref.getString("message", null));
        // Same day at 19:30 fires on the event's own date.
        assertEquals(at(3, 19, 30), alarms().get(0).triggerAtTime);

        pref.edit().putBoolean("txt1", false).apply();
        main.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals("明日の予定：『event』", pref.getString("message", null));
        // Rescheduling replaces the earlier alarm rather than adding a second one.
        assertEquals(1, alarms().size());
        assertEquals(at(2, 19, 30), alarms().get(0).triggerAtTime);
    }

    @Test
    public void aPassedTimeLooksFromTheNextDayAndNoEventCancels() {
        // Today's event is found while the set time is still ahead (23:59), and not once it has passed (0:00).
        pref.edit().putBoolean("tuuti", true).putBoolean("txt1", true).putString("txt2", "23:59").apply();
        Events.insert("0", Events.day(0), null, "today");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(at(0, 23, 59), alarms().get(0).triggerAtTime);

        pref.edit().putString("txt2", "0:00").apply();
        main.onActivityResult(1, Activity.RESULT_OK, null);
        // At 0:00 today's time has passed, the search starts tomorrow, nothing is found, and the
        // alarm is removed.
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void theAlarmPostsTheNotificationAndSetsTheNext() {
        pref.edit().putBoolean("tuuti", true).putString("txt2", "0:00").apply();
        Events.insert("0", Events.day(5), null, "first");
        Robolectric.setupActivity(MainActivity.class);
        String stored = pref.getString("message", null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        // Added after scheduling, so the text posted when the alarm fires is the one stored
        // earlier, and the newly computed one must name this earlier event.
        Events.insert("0", Events.day(2), null, "second");

        shadowOf(alarmManager()).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        Notification n = notifications().get(0);
        assertEquals("default", n.getChannelId());
        assertEquals("AtDays", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(stored, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_whatshot_black_24dp, n.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("明日の予定：『second』", pref.getString("message", null));
        assertEquals(1, alarms().size());
        // Day before the new earliest event, two days out, at 0:00.
        assertEquals(Events.today(1).getTimeInMillis(), alarms().get(0).triggerAtTime);
    }

    @Test
    public void withRemindersOffTheAlarmOnlyNotifies() {
        // tuuti is unset, so reminders are off.
        pref.edit().putString("message", "明日の予定：『x』").apply();
        Events.insert("0", Events.day(5), null, "event");
        new AlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), new android.content.Intent());

        assertEquals(1, notifications().size());
        assertEquals("明日の予定：『x』", pref.getString("message", null));
        // With reminders off the receiver posts the stored text but neither rewrites it nor sets
        // another alarm.
        assertTrue(alarms().isEmpty());
    }

    private static long at(int days, int hour, int minute) {
        Calendar cal = Events.today(days);
        // add with HOUR moves by whole hours, so 19 from midnight gives 19:00.
        cal.add(Calendar.HOUR, hour);
        cal.add(Calendar.MINUTE, minute);
        return cal.getTimeInMillis();
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    private static AlarmManager alarmManager() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(alarmManager()).getScheduledAlarms();
    }
}
