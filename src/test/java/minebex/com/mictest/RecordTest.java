/*
 * Records under the shadow recorder in single and multi mode, checking the countdown, when each
 * button is enabled and the waveform file written beside each recording. Single mode writes
 * audiorecordtest.wfd in MicTestSingle; multi mode names each file from date, time and mic source,
 * writes its waveform to Wfd and selects it in the list. It also checks that recording is refused
 * when storage reports too little space.
 */
package minebex.com.mictest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** J4 record in single mode, J5 record in multi mode, J7 stop a recording. */
public class RecordTest extends AppTest {

    /**
     * A waveform file must hold 80 lines, each an integer from 0 to 85, the same range FilesTest
     * expects when one is read back.
     */
    private void assertWaveform(File wfd) throws IOException {
        List<String> values = Files.readAllLines(wfd.toPath());
        assertEquals(80, values.size());
        for (String value : values) {
            int v = Integer.parseInt(value);
            assertTrue(v >= 0 && v <= 85);
        }
    }

    @Test
    public void singleRecordingCountsDownAndStopsByItself() throws IOException {
        // preftime 0 gives the 5 s length the panel counts down from.
        prefs().edit().putInt("preftime", 0).commit();
        MainActivity activity = launch(0);
        activity.findViewById(R.id.btnmicrec).performClick();
        idle(0);
        assertEquals("REC 5 s.", text(activity, R.id.infopanel));
        assertFalse(activity.findViewById(R.id.btnmicrec).isEnabled());
        // Stop stays disabled until the first 250 ms step has run.
        assertFalse(activity.findViewById(R.id.btnmicstop).isEnabled());
        idle(250);
        assertTrue(activity.findViewById(R.id.btnmicstop).isEnabled());
        idle(4500);
        // After 4750 ms in all the panel shows 0 s, and one more 250 ms step ends the recording.
        assertEquals("REC 0 s.", text(activity, R.id.infopanel));
        idle(250);
        assertEquals(app().getString(R.string.ready), text(activity, R.id.infopanel));
        assertTrue(activity.findViewById(R.id.btnmicrec).isEnabled());
        assertWaveform(file("MicTestSingle/audiorecordtest.wfd"));
    }

    @Test
    public void noRecordingUnderFiveMegabytes() {
        MainActivity activity = launch(0);
        // A storage root that does not exist reports no free space, so the five-megabyte check
        // refuses to record and shows the nospace dialog.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/nonexistent/storage"));
        activity.findViewById(R.id.btnmicrec).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.nospace), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling a second after the negative answer shows that no recording starts later.
        idle(1000);
        assertFalse(dialog.isShowing());
        assertTrue(activity.findViewById(R.id.btnmicrec).isEnabled());
        assertEquals(app().getString(R.string.ready), text(activity, R.id.infopanel));
    }

    @Test
    public void multiRecordingIsNamedListedAndSelected() throws IOException {
        prefs().edit().putInt("preftime", 0).commit();
        for (String source : new String[]{"D", "C"}) {
            // Mic mode 0 must put D in the file name and mode 1 C.
            prefs().edit().putInt("prefmicmode", source.equals("D") ? 0 : 1).commit();
            MainActivity activity = launch(1);
            activity.findViewById(R.id.btnmicrec).performClick();
            String name = prefs().getString("preflastfile", "");
            // The name is an eight-digit date, an underscore, a six-digit time, the source letter,
            // then _W.aac.
            assertTrue(name, name.matches("\\d{8}_\\d{6}_" + source + "_W\\.aac"));
            assertEquals(name, text(activity, R.id.infoselected));
            // Metadata is registered once the name is known, before the 5 s recording ends and the
            // list is refreshed, so the new file lists as audio.
            recording("MicTest/" + name, "5000");
            // 5100 ms outlasts the 5 s length, so the recording has ended before its waveform and
            // list selection are checked.
            idle(5100);
            assertWaveform(file("Wfd/" + name.replace(".aac", ".wfd")));
            ListView list = activity.findViewById(R.id.listviewfiles);
            assertEquals(name, list.getItemAtPosition(list.getSelectedItemPosition()));
            assertTrue(list.isEnabled());
        }
    }

    @Test
    public void stopEndsARecordingAndKeepsItsWaveform() throws IOException {
        MainActivity activity = launch(0);
        activity.findViewById(R.id.btnmicrec).performClick();
        // Stopping after 500 ms must still leave play enabled and a full 80-value waveform.
        idle(500);
        activity.findViewById(R.id.btnmicstop).performClick();
        assertEquals(app().getString(R.string.ready), text(activity, R.id.infopanel));
        assertTrue(activity.findViewById(R.id.btnmicplay).isEnabled());
        assertWaveform(file("MicTestSingle/audiorecordtest.wfd"));
        // Idling past the full length checks that nothing left from the stopped recording changes
        // the panel.
        idle(8000);
        assertEquals(app().getString(R.string.ready), text(activity, R.id.infopanel));
    }
}
