/*
 * Sends system broadcasts and sets the audio service's state to check the Bluetooth and wired
 * headset LEDs, red when absent and green when present. While recording with a Bluetooth device
 * connected, the record LED turns green and the play LED red with SCO on, and stopping swaps them
 * back.
 */
package minebex.com.mictest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Test;

/** J11 peripheral LEDs. */
public class PeripheralTest extends AppTest {

    /**
     * Broadcasts are delivered through the main looper, so idling is needed before the LEDs are
     * read.
     */
    private void send(String action) {
        app().sendBroadcast(new Intent(action));
        idle(0);
    }

    @Test
    public void bluetoothAndWiredHeadsetLightTheirLeds() {
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        MainActivity activity = launch(0);
        assertEquals(R.drawable.ledswred, image(activity, R.id.ledbtplay));

        send(BluetoothDevice.ACTION_ACL_CONNECTED);
        assertEquals(R.drawable.ledswgreen, image(activity, R.id.ledbtplay));

        activity.findViewById(R.id.btnmicrec).performClick();
        // One 250 ms step lets the recording start, so SCO and the record LED are set.
        idle(250);
        assertEquals(R.drawable.ledswgreen, image(activity, R.id.ledbtrec));
        assertEquals(R.drawable.ledswred, image(activity, R.id.ledbtplay));
        assertTrue(audio.isBluetoothScoOn());
        activity.findViewById(R.id.btnmicstop).performClick();
        assertEquals(R.drawable.ledswred, image(activity, R.id.ledbtrec));
        assertEquals(R.drawable.ledswgreen, image(activity, R.id.ledbtplay));

        send(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        assertEquals(R.drawable.ledswred, image(activity, R.id.ledbtplay));

        send(BluetoothDevice.ACTION_ACL_CONNECTED);
        // Reconnects first, so that only the adapter turning off can turn the play LED red again.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_TURNING_OFF);
        send(BluetoothAdapter.ACTION_STATE_CHANGED);
        assertEquals(R.drawable.ledswred, image(activity, R.id.ledbtplay));

        // The headset broadcast carries no extras, so the LED follows the audio service's wired
        // state set just before it.
        audio.setWiredHeadsetOn(true);
        send(Intent.ACTION_HEADSET_PLUG);
        assertEquals(R.drawable.ledswgreen, image(activity, R.id.ledwired));
        audio.setWiredHeadsetOn(false);
        send(Intent.ACTION_HEADSET_PLUG);
        assertEquals(R.drawable.ledswred, image(activity, R.id.ledwired));
    }
}
