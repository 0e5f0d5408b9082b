package com.melnodor.atdays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnAnEmptyList() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewGroup table = activity.findViewById(R.id.TableLayout_main);
        assertEquals(0, table.getChildCount());
        assertNotNull(activity.findViewById(R.id.fab));
        assertNotNull(activity.findViewById(R.id.setButton));
    }
}
