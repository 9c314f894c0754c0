/*
 * Robolectric tests of MainActivity. Each test stores preferences through AppHost.settings, starts
 * the activity with AppHost.start, and checks enabled buttons, toasts, the status icon of menu
 * item 0, stored preferences and the intents the activity starts. Started plainly, the phone stays
 * inactive. phoneBehindLicence uses a test hook to activate it and waits up to 5 s. tearDown
 * destroys the application's phone and stops the controller after every test.
 */
package de.jalrebex.contatto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.jalrebex.contatto.activities.ImageViewActivity;
import de.jalrebex.contatto.activities.MainActivity;
import de.jalrebex.contatto.activities.SettingsActivity;
import de.jalrebex.contatto.fragments.MyListFragment;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Each test assigns this in its own start, and tearDown stops it.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        ((AbtoApplication) RuntimeEnvironment.getApplication()).getAbtoPhone().destroy();
        AppHost.stop(controller);
    }

    /**
     * Looks the view up in the current activity, so it reflects state after results or restarts.
     */
    private boolean enabled(int id) {
        return controller.get().findViewById(id).isEnabled();
    }

    private AbtoPhone phoneBehindLicence() {
        AbtoPhone phone = ((AbtoApplication) controller.get().getApplication()).getAbtoPhone();
        // Without this hook the licence is refused, as the first test shows. isActive is polled
        // for up to 5000 ms because activation is not immediate.
        phone.initializeWithAcceptedLicenceForTests();
        assertTrue(AppHost.waitUntil(phone::isActive, 5000));
        return phone;
    }

    @Test
    public void startShowsActiveContactsAndTheRefusedLicence() {
        // Only contacts 1 and 3 are active, so only camera buttons 1 and 3 may be enabled.
        AppHost.settings(Map.of("pref_active_contact_1", true, "pref_active_contact_3", true));
        controller = AppHost.start();
        assertTrue(enabled(R.id.buttonCam1));
        assertFalse(enabled(R.id.buttonCam2));
        assertTrue(enabled(R.id.buttonCam3));
        assertFalse(enabled(R.id.buttonCam4));
        // Started without the hook, the refused licence shows "INIT FAIL", leaves the phone
        // inactive and turns menu item 0 red.
        assertEquals("INIT FAIL", ShadowToast.getTextOfLatestToast());
        assertFalse(((AbtoApplication) controller.get().getApplication()).getAbtoPhone().isActive());
        assertEquals(R.drawable.actionbar_red, AppHost.resId(AppHost.menu(controller.get()).getItem(0).getIcon()));
    }

    @Test
    public void settingsThenBackReloadContactsAndKeypadAndRestartSip() throws Exception {
        // A free port lets the SIP stack bind its own socket.
        AppHost.settings(Map.of("pref_account_sip_port", String.valueOf(AppHost.freePort())));
        controller = AppHost.start();
        phoneBehindLicence();
        // Defaults to -1 when no account is stored. It is compared after the restart to show that
        // a new account was created.
        long account = PreferenceManager.getDefaultSharedPreferences(controller.get()).getLong("pref_account_id", -1);

        MainActivity activity = controller.get();
        activity.onOptionsItemSelected(AppHost.menu(activity).findItem(R.id.action_settings));
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The settings screen is built from the exact intent the activity started, and it must
        // offer the door-2 code for contact 4.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        assertNotNull(screen.findPreference("pref_dtmf_door2_contact_4"));

        // The new preferences are stored before the result is delivered, so handling RESULT_OK
        // reads them: contact 2 active, keypad on and a second free SIP port.
        int port = AppHost.freePort();
        AppHost.settings(Map.of("pref_active_contact_2", true, "pref_keypad", true,
                "pref_account_sip_port", String.valueOf(port)));
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(enabled(R.id.buttonCam2));
        assertTrue(enabled(R.id.buttonKeypad));
        assertNotEquals(account, PreferenceManager.getDefaultSharedPreferences(activity).getLong("pref_account_id", -1));
        // The restarted SIP stack must take the new port, seen when isFree can no longer bind it
        // within 5 s.
        assertTrue(AppHost.waitUntil(() -> !isFree(port), 5000));
    }

    @Test
    public void exitFromTheMenuShutsThePhoneDown() throws Exception {
        controller = AppHost.start();
        AbtoPhone phone = phoneBehindLicence();
        // Choosing the exit item must deactivate the phone and finish the activity.
        controller.get().onOptionsItemSelected(AppHost.menu(controller.get()).findItem(R.id.action_settings_exit));
        assertFalse(phone.isActive());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void historyTabListsCallsNewestFirstAndOpensImages() throws Exception {
        // The image is copied from the source tree, a path relative to the working directory, into
        // the files directory as the older call's snapshot.
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "1.png");
        Files.copy(new File("src/main/res/drawable/call_normal.png").toPath(), image.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        CallHistory history = CallHistory.loadHistory(RuntimeEnvironment.getApplication());
        // "older" is added first and has the image; the list must show "newer" at position 0 and
        // "older" at 1.
        history.add("older", "Incoming: Door", true, image.getPath());
        history.add("newer", "Outgoing: Garden", false, null);
        history.saveHistory(RuntimeEnvironment.getApplication());
        controller = AppHost.start();
        MainActivity activity = controller.get();
        // Tab 1 holds the history list. Idling runs the posted fragment work before the fragment
        // is looked up.
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
        AppHost.idle();

        ListFragment list = (ListFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
        ListView lv = list.getListView();
        assertTrue(list instanceof MyListFragment);
        View newest = lv.getAdapter().getView(0, null, lv);
        View oldest = lv.getAdapter().getView(1, null, lv);
        assertEquals("newer", ((TextView) newest.findViewById(R.id.myTwoLineListItemText1)).getText().toString());
        assertEquals("Incoming: Door", ((TextView) oldest.findViewById(R.id.myTwoLineListItemText2)).getText().toString());
        // The row's image loads asynchronously, so it is polled for up to 5 s.
        assertTrue(AppHost.waitUntil(() -> ((ImageView) oldest.findViewById(R.id.imageView1)).getDrawable() != null, 5000));
        // Scrolled: the row is used again for the call without an image and shows none.
        lv.getAdapter().getView(0, oldest, lv);
        assertNull(((ImageView) oldest.findViewById(R.id.imageView1)).getDrawable());

        // A row whose call has no image starts no activity.
        lv.performItemClick(newest, 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        lv.performItemClick(oldest, 1, 1);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(image.getPath(), viewer.getParcelableExtra(MyListFragment.EXTRA_IMAGE_PATH).toString().substring(7));
    }

    /**
     * Binding a UDP socket on loopback succeeds only if nothing holds the port; try-with-resources
     * releases it again at once.
     */
    private static boolean isFree(int port) {
        try (DatagramSocket s = new DatagramSocket(port, InetAddress.getLoopbackAddress())) {
            return true;
        } catch (SocketException e) {
            return false;
        }
    }
}
