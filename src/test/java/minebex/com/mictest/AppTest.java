/*
 * Base for the Robolectric tests: its helpers seed the shared "general" preferences, grant the
 * microphone permission and build MainActivity through its lifecycle, create files under the app's
 * external files folder, advance the main looper's clock and read back texts, image resources and
 * toasts. Each test class extends it and drives the screen through its views.
 */
package minebex.com.mictest;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

/** Launches MainActivity as a user does, with RECORD_AUDIO granted; the device's part comes from here. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    Application app() {
        return RuntimeEnvironment.getApplication();
    }

    SharedPreferences prefs() {
        return app().getSharedPreferences("general", Context.MODE_PRIVATE);
    }

    /**
     * Seeds the preferences before building, so the new activity reads them from its start.
     */
    MainActivity launch(int mode) {
        seen(mode);
        return launch();
    }

    /** Guide and pro offer already seen, and the mode as the options screen stores it. */
    void seen(int mode) {
        // commit writes synchronously, so the activity built next already reads these values.
        prefs().edit().putInt("prefwatched", 3).putBoolean("preffirstfive", false)
                .putBoolean("prefprowatched", true).putInt("prefmode", mode).commit();
    }

    MainActivity launch() {
        return start().get();
    }

    ActivityController<MainActivity> start() {
        // The grant comes before the activity is built, so the lifecycle that setup runs already
        // has the permission.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task due by then; 0 runs only
     * what is already due.
     */
    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    File file(String path) {
        return new File(app().getExternalFilesDir(null), path);
    }

    /** A recording as the microphone leaves it, with what the decoder reports of it. */
    File recording(String path, String durationMs) throws IOException {
        File f = write(path, "aac");
        // Metadata is keyed by the file's path as a Uri, so the decoder reports audio and this
        // duration only when the file is opened by that same path; a file made with write alone
        // has none registered.
        DataSource source = DataSource.toDataSource(app(), Uri.parse(f.getPath()));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        return f;
    }

    File write(String path, String content) throws IOException {
        File f = file(path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    int image(Activity activity, int id) {
        // Gives the resource id the ImageView's current drawable was created from, so tests
        // compare it with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads the text of the R.id.toasttext view inside the latest toast's view.
     */
    String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toasttext)).getText().toString();
    }
}
