/*
 * Dialog fragment that opens a 24-hour TimePickerDialog set to the current time and reports the
 * choice to the hosting SettingActivity.
 */
package com.melnodor.atdays;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class TimePick extends DialogFragment implements TimePickerDialog.OnTimeSetListener{

    /**
     * The host activity is cast to SettingActivity, so this fragment must be shown from one. The
     * dialog reports to that activity's onTimeSet, not to this fragment.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // 現在時刻をタイムデフォルト値に設定
        final Calendar calendar = Calendar.getInstance();
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minute = calendar.get(Calendar.MINUTE);

        // ホスト要素であるSettingActivityからリスナーを取得
        TimePickerDialog.OnTimeSetListener listener = (SettingActivity) getActivity();

        // タイムピッカーダイアログを作成
        return new TimePickerDialog(getActivity(), listener, hour, minute, true);

    }

    // タイムピッカーの値が設定されたときに呼び出される
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    }

}
