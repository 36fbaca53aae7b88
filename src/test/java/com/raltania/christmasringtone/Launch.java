/*
 * Starts MainActivity through MediaHost.startMain, so every clip's duration is registered before
 * the list is built, then walks the list adapter and prints each row's name and time separated by
 * two spaces.
 */
package com.raltania.christmasringtone;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (mvn -q test -Dtest=Launch): starts the app under Robolectric and prints the
 * rows that its list shows. A plain mvn test does not pick this class up.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        MainActivity activity = MediaHost.startMain().get();
        ListView list = (ListView) activity.findViewById(R.id.myring_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row comes straight from the adapter with no view to recycle, so the loop does
            // not depend on which rows the ListView has laid out.
            android.view.View row = list.getAdapter().getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.myring_list_name)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.myring_list_time)).getText());
        }
    }
}
