/*
 * Plays the single-mode recording MicTestSingle/audiorecordtest.aac, registered with both the
 * metadata shadow and the player shadow, to check the countdown, button images, the mic image
 * slide and the return to ready. It also covers pressing play with no recording or with a file the
 * decoder finds no audio in, and stopping mid-play, which must release the player and leave
 * nothing that changes the panel later.
 */
package minebex.com.mictest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** J6 play, J7 stop a playback. */
public class PlayTest extends AppTest {

    private MainActivity launchWithRecording(String durationMs) throws IOException {
        File recorded = recording("MicTestSingle/audiorecordtest.aac", durationMs);
        // The player shadow needs its own entry for this path: durationMs as the length and 0 ms
        // before preparing completes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recorded.getPath()), new MediaInfo(Integer.parseInt(durationMs), 0));
        return launch(0);
    }

    @Test
    public void playCountsDownFromTheFileLengthAndEndsByItself() throws IOException {
        MainActivity activity = launchWithRecording("2000");
        activity.findViewById(R.id.btnmicplay).performClick();
        idle(0);
        assertEquals("PLAY 2 s.", text(activity, R.id.infopanel));
        // 2000 ms gives a maximum of 8 on the time bar, one step per 250 ms.
        assertEquals(8, ((ProgressBar) activity.findViewById(R.id.timebar)).getMax());
        assertEquals(R.drawable.btnswplayon, image(activity, R.id.btnmicplay));
        // Robolectric plays the mic image's slide-away animation through on its clock, so the ticks
        // run a frame or so ahead of the 250 ms steps.
        idle(1000);
        assertTrue(text(activity, R.id.infopanel).startsWith("PLAY"));
        assertTrue(activity.findViewById(R.id.imgmic).getTranslationY() > 0);
        idle(1000);
        // After 2000 ms in all the mic image is back at rest and the screen returns to ready by
        // itself.
        assertEquals(0, activity.findViewById(R.id.imgmic).getTranslationY(), 0);
        assertEquals(app().getString(R.string.ready), text(activity, R.id.infopanel));
        assertEquals(R.drawable.btnswplay, image(activity, R.id.btnmicplay));
    }

    @Test
    public void playWithoutARecordingOrWithoutAudioSaysSo() throws IOException {
        // With no recording at all, play only shows the norecordmes toast.
        MainActivity activity = launch(0);
        activity.findViewById(R.id.btnmicplay).performClick();
        assertEquals(app().getString(R.string.norecordmes), toast());

        // A file written without metadata is one the decoder reports no audio for; mode 1 lets it
        // be selected from the MicTest list.
        write("MicTest/silent.aac", "no audio");
        activity = launch(1);
        // Counting toasts proves the press shows exactly one new toast rather than a leftover one.
        int shown = ShadowToast.shownToastCount();
        activity.findViewById(R.id.btnmicplay).performClick();
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals(app().getString(R.string.error_checkaudio), toast());
        assertEquals(app().getString(R.string.ready), text(activity, R.id.infopanel));
    }

    @Test
    public void stopEndsAPlaybackAndReleasesThePlayer() throws IOException {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity activity = launchWithRecording("8000");
        activity.findViewById(R.id.btnmicplay).performClick();
        idle(1000);
        // The last player created is taken, so any created before play opened its file are
        // ignored.
        ShadowMediaPlayer playing = players.get(players.size() - 1);
        assertTrue(playing.isReallyPlaying());
        activity.findViewById(R.id.btnmicstop).performClick();
        assertEquals(ShadowMediaPlayer.State.END, playing.getState());
        assertEquals(app().getString(R.string.ready), text(activity, R.id.infopanel));
        // Idling past the 8000 ms length checks that nothing left from the stopped playback
        // changes the panel afterwards.
        idle(8000);
        assertEquals(app().getString(R.string.ready), text(activity, R.id.infopanel));
        assertTrue(activity.findViewById(R.id.btnmicrec).isEnabled());
    }
}
