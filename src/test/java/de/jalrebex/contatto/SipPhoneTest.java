/*
 * Robolectric tests that start a SIP door station and an MJPEG camera on the loopback interface,
 * store an account and contact 1 that point at them, and start MainActivity. Each test calls start
 * first, then usually begin to activate the phone. click taps a view and idles the main looper.
 * Results that arrive from SIP threads are polled with AppHost.waitUntil, which reads the call
 * button's background, menu item 0's icon, LED files or the door station's counters. tearDown
 * releases only what start created.
 */
package de.jalrebex.contatto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import camera.CameraStandIn;
import de.jalrebex.contatto.activities.MainActivity;
import de.jalrebex.contatto.fragments.MyCallFragment;
import doorstation.DoorStation;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;

/** The SIP jobs of MyCallFragment, begun behind the licence check, with the door-station stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class SipPhoneTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own pair of free ports.
     */
    private final int doorPort = AppHost.freePort();
    private final int appPort = AppHost.freePort();
    private DoorStation door;
    private CameraStandIn camera;
    private ActivityController<MainActivity> controller;
    private AbtoPhone phone;

    @After
    public void tearDown() throws Exception {
        if (controller != null) AppHost.stop(controller);
        if (phone != null) phone.destroy();
        if (door != null) door.close();
        if (camera != null) camera.stop();
    }

    @Test
    public void registersWithDigestThenStatusAndLedAreGreen() throws Exception {
        start("pw", Map.of());
        // The door station answers REGISTER with a digest challenge for "pw", the password start
        // stored.
        door.challengeRegister("pw");
        begin();
        assertTrue(AppHost.waitUntil(() -> statusIcon() == R.drawable.actionbar_green, 5000));
        // Once registered, gpio162 must read "0" and gpio164 "1". The refused test below expects
        // the opposite pair.
        assertEquals("0", AppHost.sys("class/gpio/gpio162/value"));
        assertEquals("1", AppHost.sys("class/gpio/gpio164/value"));
    }

    @Test
    public void refusedRegistrationTurnsLedRed() throws Exception {
        start("pw", Map.of());
        // Every REGISTER is refused with 403.
        door.refuseRegister(403);
        begin();
        // The LED file is polled because it is written only after the refusal arrives.
        assertTrue(AppHost.waitUntil(() -> "0".equals(AppHost.sys("class/gpio/gpio164/value")), 5000));
        assertEquals("1", AppHost.sys("class/gpio/gpio162/value"));
        assertEquals(R.drawable.actionbar_red, statusIcon());
    }

    @Test
    public void callsTheSelectedContactAndHangsUp() throws Exception {
        start("pw", Map.of());
        begin();
        selectCamera1();
        click(R.id.buttonCall);
        // A hangup icon means the call is up. The door station must have seen user "door", from
        // contact 1's SIP address.
        assertTrue(AppHost.waitUntil(() -> callIcon() == R.drawable.call_hangup, 5000));
        assertEquals("door", door.getLastCalledUser());
        click(R.id.buttonCall);
        // The second click hangs up. The test waits for the idle icon and for exactly one BYE.
        assertTrue(AppHost.waitUntil(() -> callIcon() == R.drawable.call_inactive && door.getByeCount() == 1, 5000));
    }

    @Test
    public void incomingCallSelectsTheCallersCameraAndIsAnswered() throws Exception {
        start("pw", Map.of());
        ringFromTheDoor();
        // The ringing door call must mark contact 1's camera button with its active drawable.
        assertEquals(R.drawable.cam1_active, shadowOf(view(R.id.buttonCam1).getBackground()).getCreatedFromResId());
        click(R.id.buttonCall);
        assertTrue(AppHost.waitUntil(() -> callIcon() == R.drawable.call_hangup, 5000));
        click(R.id.buttonCall);
        assertTrue(AppHost.waitUntil(() -> callIcon() == R.drawable.call_inactive && door.getByeCount() == 1, 5000));
    }

    @Test
    public void doorDialogCallsAndSendsDoor1CodeAsRtpEvents() throws Exception {
        // DTMF method "3" is used from an idle line with camera 1 selected.
        assertEquals("4#", doorCode("3", false));
    }

    @Test
    public void doorDialogAnswersAndSendsDoor1CodeAsSipInfo() throws Exception {
        // DTMF method "2" is used while the door is ringing.
        assertEquals("4#", doorCode("2", true));
    }

    @Test
    public void doorCodeAfterACallThatCouldNotBePlacedIsSentOnce() throws Exception {
        start("pw", Map.of("pref_dtmf_door1_contact_1", "4#"));
        begin();
        selectCamera1();
        // Contact 1 has no SIP address at first, so the first door code's call can't be placed.
        for (String address : new String[] {"", "sip:door@127.0.0.1:" + doorPort}) {
            AppHost.settings(Map.of("pref_sip_address_contact_1", address));
            click(R.id.buttonDoor);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppHost.idle();
            // The pause gives the SIP threads time to act on each attempt before the next one.
            Thread.sleep(1000);
        }
        assertTrue(AppHost.waitUntil(() -> callIcon() == R.drawable.call_inactive && door.getByeCount() == 1, 10000));
        // Only one call and one "4#" may reach the door station, though the code was requested
        // twice.
        assertEquals("4#", door.getDigits());
    }

    @Test
    public void keypadDialsTheTypedNumber() throws Exception {
        start("pw", Map.of("pref_keypad", true));
        begin();
        click(R.id.buttonKeypad);
        AlertDialog keypad = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing call with nothing typed must show a toast, keep the keypad open and send no
        // call.
        keypad.findViewById(R.id.buttonKeypadCall).performClick();
        AppHost.idle();
        assertEquals("Number unreachable!", ShadowToast.getTextOfLatestToast());
        assertTrue(keypad.isShowing());
        assertNull(door.getLastCalledUser());
        // Typing 4 then 2 and pressing call must dial user "42" at the door station.
        for (int id : new int[] {R.id.buttonKeypad4, R.id.buttonKeypad2, R.id.buttonKeypadCall}) {
            keypad.findViewById(id).performClick();
        }
        assertTrue(AppHost.waitUntil(() -> callIcon() == R.drawable.call_hangup, 5000));
        assertEquals("42", door.getLastCalledUser());
        click(R.id.buttonCall);
        assertTrue(AppHost.waitUntil(() -> door.getByeCount() == 1, 5000));
    }

    @Test
    public void endedCallLandsInTheCallHistory() throws Exception {
        // An empty password leaves the domain empty (see start) and the expiry 0. The call then
        // goes straight to contact 1's SIP address.
        start("", Map.of("pref_account_reg_expire", "0"));
        begin();
        selectCamera1();
        click(R.id.buttonCall);
        assertTrue(AppHost.waitUntil(() -> callIcon() == R.drawable.call_hangup, 5000));
        click(R.id.buttonCall);
        MainActivity activity = controller.get();
        // The history is written after the call ends, so it is reloaded until one entry appears.
        assertTrue(AppHost.waitUntil(() -> CallHistory.loadHistory(activity).getHistory().length == 1, 5000));
        CallHistory.HistoryItem item = CallHistory.loadHistory(activity).getHistory()[0];
        assertEquals("Outgoing: door", item.contact);
        assertFalse(item.isIncoming);
    }

    /**
     * The digits the door station receives when door 1's code "4#" is sent, while it rings or
     * from an idle line with its camera selected.
     */
    private String doorCode(String dtmfMethod, boolean ringing) throws Exception {
        start("pw", Map.of("pref_dtmf_method", dtmfMethod, "pref_name_door1_contact_1", "Gate",
                "pref_dtmf_door1_contact_1", "4#"));
        if (ringing) {
            ringFromTheDoor();
        } else {
            begin();
            selectCamera1();
        }
        click(R.id.buttonDoor);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button carries door 1's configured name, "Gate".
        assertEquals("Gate", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Shown without taking focus, so the immersive call page keeps its hidden navigation bar.
        assertTrue((dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the code is sent, the call ends on its own with one BYE. The wait allows up to 10
        // s.
        assertTrue(AppHost.waitUntil(() -> callIcon() == R.drawable.call_inactive && door.getByeCount() == 1, 10000));
        return door.getDigits();
    }

    /** The door station calls the app, whose incoming-call intent reaches the activity. */
    private void ringFromTheDoor() throws Exception {
        begin();
        door.call("sip:app@127.0.0.1:" + appPort);
        // The one-element array lets the lambda keep the first intent it finds while polling the
        // application's started activities.
        Intent[] started = new Intent[1];
        assertTrue(AppHost.waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000));
        assertTrue(started[0].getBooleanExtra(MyCallFragment.EXTRA_IS_INCOMING_CALL, false));
        // The incoming-call intent goes to the running activity, followed by a pause and resume,
        // as a new intent would reach it.
        controller.newIntent(started[0]).pause().resume();
        assertTrue(AppHost.waitUntil(() -> view(R.id.buttonCall).isEnabled(), 5000));
    }

    /** Stand-ins up, settings stored (an account at the door station), the app started. */
    private void start(String domainPassword, Map<String, Object> extra) throws Exception {
        door = new DoorStation(doorPort);
        camera = new CameraStandIn(0, null, null);
        for (String led : new String[] {"class/gpio/gpio162/value", "class/gpio/gpio164/value"}) {
            // The LED files under SU_SYS_ROOT are deleted, so any value read later was written
            // during this test.
            new File(System.getenv("SU_SYS_ROOT"), led).delete();
        }
        Map<String, Object> s = new HashMap<>();
        // An empty password also leaves the domain empty; otherwise the account points at the door
        // station.
        s.put("pref_account_domain", domainPassword.isEmpty() ? "" : "127.0.0.1:" + doorPort);
        s.put("pref_account_user", "app");
        s.put("pref_account_password", domainPassword);
        s.put("pref_account_reg_expire", "600");
        s.put("pref_account_sip_port", String.valueOf(appPort));
        s.put("pref_active_contact_1", true);
        s.put("pref_sip_address_contact_1", "sip:door@127.0.0.1:" + doorPort);
        // The camera was started on port 0, so its real port is read back here.
        s.put("pref_url_video_contact_1", "http://127.0.0.1:" + camera.getPort() + "/");
        s.put("pref_take_screenshot", false);
        // Entries in extra replace the defaults above.
        s.putAll(extra);
        AppHost.settings(s);
        controller = AppHost.start();
        phone = ((AbtoApplication) controller.get().getApplication()).getAbtoPhone();
    }

    /** Behind the licence check, which the replacement always refuses. */
    private void begin() {
        phone.initializeWithAcceptedLicenceForTests();
        // Idling runs the work the activation posted to the main looper.
        AppHost.idle();
    }

    /** Contact 1's camera selected, its stream loaded: the call button is enabled. */
    private void selectCamera1() {
        click(R.id.buttonCam1);
        assertTrue(AppHost.waitUntil(() -> view(R.id.buttonCall).isEnabled(), 5000));
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // Idling after the click lets posted UI work finish before the caller asserts.
        AppHost.idle();
    }

    private int callIcon() {
        // The call button's background resource tells its state: call_inactive, call_hangup and so
        // on.
        return AppHost.resId(view(R.id.buttonCall).getBackground());
    }

    private int statusIcon() {
        return AppHost.resId(AppHost.menu(controller.get()).getItem(0).getIcon());
    }
}
