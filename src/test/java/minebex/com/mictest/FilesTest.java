/*
 * Checks the recordings list of multi mode, the long-press options screen and the waveform panel,
 * seeding files in MicTest and Wfd before each launch. Long-press tests start act_optionsFile from
 * the intent MainActivity sent and hand its result code back, so MainActivity's result handling
 * runs as it would on a device.
 */
package minebex.com.mictest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCanvas;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** J8 file list, J9 file options, J13 waveform view. */
public class FilesTest extends AppTest {

    private ListView list(MainActivity activity) {
        return activity.findViewById(R.id.listviewfiles);
    }

    @Test
    public void listIsSortedAndRemembersTheTappedFile() throws IOException {
        MainActivity activity = launch(1);
        // With no recordings the selection line shows the empty-list text.
        assertEquals(app().getString(R.string.emptylist), text(activity, R.id.infoselected));

        // Created in reverse order, so A.aac at position 0 shows the list is sorted by name, and
        // with nothing remembered the first entry is selected.
        recording("MicTest/b.aac", "1000");
        recording("MicTest/A.aac", "1000");
        activity = launch(1);
        ListView list = list(activity);
        assertEquals(2, list.getCount());
        assertEquals("A.aac", list.getItemAtPosition(0));
        assertEquals("A.aac", text(activity, R.id.infoselected));

        // Position 1 is b.aac; the tap both shows it and stores it as preflastfile, which the next
        // launch restores.
        list.performItemClick(null, 1, 1);
        assertEquals("b.aac", text(activity, R.id.infoselected));
        assertEquals("b.aac", prefs().getString("preflastfile", ""));

        activity = launch(1);
        assertEquals("b.aac", text(activity, R.id.infoselected));
    }

    private act_optionsFile longPress(MainActivity activity, int position) {
        // Calls the listener directly with a null view and an id equal to the position.
        list(activity).getOnItemLongClickListener().onItemLongClick(list(activity), null, position, position);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(act_optionsFile.class.getName(), started.intent.getComponent().getClassName());
        // The options screen reads the file name from prefeditfile, which MainActivity set before
        // starting it, so B.aac showing proves the long-pressed entry was passed on.
        return Robolectric.buildActivity(act_optionsFile.class, started.intent).setup().get();
    }

    private void returnTo(MainActivity activity, act_optionsFile options) {
        // Passes the options screen's result code back with no data, as MainActivity's result
        // handler would receive it.
        shadowOf(activity).receiveResult(options.getIntent(), shadowOf(options).getResultCode(), null);
    }

    @Test
    public void longPressCopiesOrDeletesARecording() throws IOException {
        File a = recording("MicTest/A.aac", "1000");
        write("Wfd/A.wfd", "1\n");
        File b = recording("MicTest/B.aac", "1000");
        write("Wfd/B.wfd", "2\n");
        MainActivity activity = launch(1);

        act_optionsFile options = longPress(activity, 1);
        assertEquals("B.aac", text(options, R.id.tv_editfile));
        options.findViewById(R.id.btn_copy).performClick();
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "B.aac");
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(copy.toPath()));
        returnTo(activity, options);
        // Copying adds nothing under MicTest, so the refreshed list still has both entries.
        assertEquals(2, list(activity).getCount());

        // Position 0 is A.aac; deleting it removes its Wfd/A.wfd too, and the refreshed list, left
        // with one entry, selects B.aac.
        options = longPress(activity, 0);
        options.findViewById(R.id.btn_delete).performClick();
        returnTo(activity, options);
        assertFalse(a.exists());
        assertFalse(file("Wfd/A.wfd").exists());
        assertEquals(1, list(activity).getCount());
        assertEquals("B.aac", list(activity).getItemAtPosition(0));
        assertEquals("B.aac", text(activity, R.id.infoselected));
    }

    @Test
    public void waveformKeepsValuesInRangeOrShowsItsAbsence() throws IOException {
        // 80 values, one per waveform column; 86 is one above the 0 to 85 range and -1 one below,
        // so wf[5] and wf[6] check that both out-of-range values are read as 0 while the rest keep
        // 40.
        StringBuilder wfd = new StringBuilder();
        for (int i = 0; i < 80; i++) {
            wfd.append(i == 5 ? 86 : i == 6 ? -1 : 40).append('\n');
        }
        recording("MicTest/A.aac", "1000");
        write("Wfd/A.wfd", wfd.toString());
        recording("MicTest/B.aac", "1000");
        MainActivity activity = launch(1);
        assertEquals(40, activity.wf[4]);
        assertEquals(0, activity.wf[5]);
        assertEquals(0, activity.wf[6]);
        assertEquals(40, activity.wf[79]);

        // B.aac has no .wfd, so selecting it leaves wf as 80 zeros and the frame's only child, the
        // cursor view, draws the not_wfd_display text instead.
        list(activity).performItemClick(null, 1, 1);
        assertArrayEquals(new int[80], activity.wf);
        FrameLayout waveform = activity.findViewById(R.id.fLayWf);
        assertEquals(1, waveform.getChildCount());
        View cursor = waveform.getChildAt(0);
        // A Canvas under Robolectric records its draw calls, so the first drawn text can be read
        // back.
        Canvas canvas = new Canvas();
        cursor.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        assertEquals(app().getString(R.string.not_wfd_display), drawn.getDrawnTextEvent(0).text);
    }
}
