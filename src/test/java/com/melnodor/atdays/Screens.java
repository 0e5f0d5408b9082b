package com.melnodor.atdays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Moves between the screens as the app does: the intent MainActivity started, and the result back to it. */
final class Screens {

    private static Intent started;

    /** Opens the screen that main has just asked for with startActivityForResult. */
    static <T extends Activity> T open(MainActivity main, Class<T> screen) {
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** Hands the finished screen's result back to main. */
    static void handBack(MainActivity main, Activity screen) {
        shadowOf(main).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Presses a button of the dialog on screen and returns the dialog's message. */
    static String answer(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /** Row i of the list: date label, title, days left. */
    static String[] row(MainActivity main, int i) {
        ViewGroup row = rowView(main, i);
        ViewGroup left = (ViewGroup) row.getChildAt(0);
        ViewGroup right = (ViewGroup) row.getChildAt(1);
        return new String[]{text(left, 0), text(right, 0), text(right, 1)};
    }

    static ViewGroup rowView(MainActivity main, int i) {
        return (ViewGroup) ((ViewGroup) main.findViewById(R.id.TableLayout_main)).getChildAt(i);
    }

    static int rows(MainActivity main) {
        return ((ViewGroup) main.findViewById(R.id.TableLayout_main)).getChildCount();
    }

    private static String text(ViewGroup parent, int i) {
        return ((TextView) parent.getChildAt(i)).getText().toString();
    }

    private Screens() {
    }
}
