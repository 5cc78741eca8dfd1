/*
 * Covers what MainActivity does at launch: the microphone request, the three-step guide kept in
 * prefwatched and preffirstfive, the pro offer kept in prefprowatched, and the version toast on
 * the mic image. Its first test builds the activity without the permission grant and answers the
 * request by hand; a denial finishes the activity and ends the process with status 0, which the
 * test catches through a security manager.
 */
package minebex.com.mictest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

/** J1 start, J2 first-launch guide, J3 pro app offer, J12 version. */
public class StartTest extends AppTest {

    @Test
    public void asksForTheMicrophoneThenStartsOrCloses() {
        // Built without the permission grant, so the activity asks for RECORD_AUDIO and shows no
        // dialog until the request is answered.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(app().getString(R.string.ready), text(activity, R.id.infopanel));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        String[] asked = {Manifest.permission.RECORD_AUDIO};
        // A grant with empty preferences starts the first guide step.
        activity.onRequestPermissionsResult(MainActivity.RequestPermissionCode, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        SecurityManager none = System.getSecurityManager();
        // System.exit becomes an exception carrying its status, so the JVM running the tests
        // survives; checkPermission allows everything else, including restoring the old manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.onRequestPermissionsResult(MainActivity.RequestPermissionCode, asked, new int[]{PackageManager.PERMISSION_DENIED});
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(none);
        }
        // The activity is already finishing when exit throws, so finish is called before exit.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void guideWalksThreeStepsAndIsKept() {
        launch();
        // Each positive button closes its step, and idling lets the next step's dialog appear.
        for (int step : new int[]{R.string.steps1, R.string.steps2, R.string.steps3}) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app().getString(step), ((TextView) shadowOf(dialog).getView()).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(0);
        }
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(3, prefs().getInt("prefwatched", 0));
        assertFalse(prefs().getBoolean("preffirstfive", true));

        launch();
        // The three guide dialogs stay in the shown list; the relaunch adds one, the pro offer
        // with its Not now button, and no further guide.
        assertEquals(4, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_notnow).isShown());
    }

    @Test
    public void proOfferShowsAfterTheGuideUntilAnswered() {
        // Guide done, offer not yet answered.
        prefs().edit().putInt("prefwatched", 3).putBoolean("preffirstfive", false).commit();
        launch();
        Dialog offer = ShadowDialog.getLatestDialog();
        offer.findViewById(R.id.btn_notnow).performClick();
        assertFalse(offer.isShowing());
        assertTrue(prefs().getBoolean("prefprowatched", false));
        launch();
        // Only the first launch's offer is counted, so the relaunch after Not now shows no dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        prefs().edit().putBoolean("prefprowatched", false).commit();
        MainActivity activity = launch();
        offer = ShadowDialog.getLatestDialog();
        // Download also marks the offer answered and opens the store page for the pro package.
        offer.findViewById(R.id.btn_download).performClick();
        assertFalse(offer.isShowing());
        assertTrue(prefs().getBoolean("prefprowatched", false));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getData().toString().endsWith("id=minebex.com.mictestpro"));
    }

    @Test
    public void micImageTellsTheVersion() {
        MainActivity activity = launch(0);
        activity.findViewById(R.id.imgmic).performClick();
        // A tap on the mic image toasts the app name and its version.
        assertEquals("Mic Test version 6.3", toast());
    }
}
