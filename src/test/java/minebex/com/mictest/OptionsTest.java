/*
 * Drives the options screen from MainActivity's mic-options button and hands its result back,
 * checking that OK changes both the running screen and the stored values while Cancel changes
 * neither. A new style instead rebuilds MainActivity, which shows as a different instance held by
 * the same controller.
 */
package minebex.com.mictest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** J10 options. */
public class OptionsTest extends AppTest {

    private showopt open(Activity activity) {
        activity.findViewById(R.id.btnmicopt).performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // MainActivity starts the options screen with request code 1, and answer returns the
        // result under that screen's intent.
        assertEquals(1, started.requestCode);
        assertEquals(showopt.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(showopt.class, started.intent).setup().get();
    }

    private void choose(showopt options, int spinner, int position) {
        ((Spinner) options.findViewById(spinner)).setSelection(position);
    }

    private void answer(Activity activity, showopt options, int button) {
        options.findViewById(button).performClick();
        // isFinishing shows the button called finish, so its result code is set before it is
        // handed back.
        assertTrue(options.isFinishing());
        shadowOf(activity).receiveResult(options.getIntent(), shadowOf(options).getResultCode(), null);
    }

    @Test
    public void okAppliesTheOptionsAndCancelKeepsThem() {
        MainActivity activity = launch(0);
        ProgressBar timebar = activity.findViewById(R.id.timebar);
        // With preftime unset, position 1 applies and the time bar's maximum is 32; in mode 0 the
        // file list is hidden.
        assertEquals(32, timebar.getMax());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.listviewfiles).getVisibility());

        showopt options = open(activity);
        assertEquals(1, ((Spinner) options.findViewById(R.id.spintime)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) options.findViewById(R.id.spinmode)).getSelectedItemPosition());
        choose(options, R.id.spintime, 2);
        choose(options, R.id.spinmode, 1);
        choose(options, R.id.spinmicmode, 1);
        answer(activity, options, R.id.btn_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());
        // Time position 2 raises the maximum to 80 and mode 1 shows the file list, both without
        // restarting the activity.
        assertEquals(80, timebar.getMax());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.listviewfiles).getVisibility());
        assertEquals(1, prefs().getInt("prefmicmode", 0));

        options = open(activity);
        choose(options, R.id.spintime, 3);
        // Cancel leaves the maximum at 80 and preftime at 2, although position 3 was chosen.
        answer(activity, options, R.id.btn_cancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(options).getResultCode());
        assertEquals(80, timebar.getMax());
        assertEquals(2, prefs().getInt("preftime", 1));
    }

    @Test
    public void aNewStyleRecreatesTheScreen() {
        // Seeds preferences and keeps the controller, because the recreated activity replaces the
        // one it holds; launch would return only the first instance.
        seen(0);
        ActivityController<MainActivity> controller = start();
        MainActivity light = controller.get();
        showopt options = open(light);
        choose(options, R.id.spinstyle, 1);
        answer(light, options, R.id.btn_ok);
        // Idling lets any posted work, such as the recreation, run before the controller is read
        // again.
        idle(0);
        MainActivity dark = controller.get();
        assertNotSame(light, dark);
        assertEquals(R.drawable.btnhwrec, image(dark, R.id.btnmicrec));
    }
}
