package de.jalrebex.contatto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;

import de.jalrebex.contatto.activities.MainActivity;
import de.jalrebex.contatto.fragments.MyCallFragment;
import de.jalrebex.contatto.services.AudioService;
import de.jalrebex.contatto.utils.CopyRingtone;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/** The jobs that run on the device's hardware: LEDs, relay, floor-call button, volume, boot, storage. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) AppHost.stop(controller);
    }

    /** Not VI.r4, not rk30sdk: the LEDs are the GPIO pins 162 (green) and 164 (red), active low. */
    @Test
    public void ledStates() throws Exception {
        LedControl.getInstance().setLedState(LedControl.LedState.GREEN_ON);
        assertEquals("0", AppHost.sys("class/gpio/gpio162/value"));
        assertEquals("1", AppHost.sys("class/gpio/gpio164/value"));
        LedControl.getInstance().setLedState(LedControl.LedState.RED_ON);
        assertEquals("1", AppHost.sys("class/gpio/gpio162/value"));
        assertEquals("0", AppHost.sys("class/gpio/gpio164/value"));
        LedControl.getInstance().setLedState(LedControl.LedState.ALL_OFF);
        assertEquals("1", AppHost.sys("class/gpio/gpio162/value"));
        assertEquals("1", AppHost.sys("class/gpio/gpio164/value"));
    }

    /** A blink whose shell is still writing when a new state comes must not switch its LED after that. */
    @Test
    public void aNewLedStateEndsTheBlinkingFirst() throws Exception {
        // Green's value file is a pipe that is read from 300 ms on: the first blink write waits in it.
        File green = new File(System.getenv("SU_SYS_ROOT"), "class/gpio/gpio162/value");
        green.getParentFile().mkdirs();
        green.delete();
        assertEquals(0, new ProcessBuilder("mkfifo", green.getPath()).start().waitFor());
        AtomicReference<String> last = new AtomicReference<>("");
        Thread reader = new Thread(() -> {
            try {
                Thread.sleep(300);
                for (String s; !(s = new String(Files.readAllBytes(green.toPath())).trim()).equals("stop"); ) {
                    if (!s.isEmpty()) last.set(s.substring(s.lastIndexOf('\n') + 1));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        reader.start();
        try {
            LedControl.getInstance().setLedState(LedControl.LedState.GREEN_BLINKING);
            Thread.sleep(150);
            LedControl.getInstance().setLedState(LedControl.LedState.RED_ON);
            Thread.sleep(1500);
            assertEquals("1", last.get());
            assertEquals("0", AppHost.sys("class/gpio/gpio164/value"));
        } finally {
            Files.write(green.toPath(), "stop".getBytes());
            reader.join();
            green.delete();
        }
    }

    @Test
    public void floorCallRingsAsksAndYesPulsesTheRelay() throws Exception {
        AppHost.settings(Map.of("pref_enable_floor_call", true, "pref_floor_call_duration", "1",
                "pref_floor_call_relay_toggle_time", "1"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MyCallFragment.RINGTONE_PATH + "bigben.WAV"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ((AudioManager) app.getSystemService(AudioManager.class)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        controller = AppHost.start();
        File button = pointListenerAtTempFile();

        // During a call the button is ignored.
        AppHost.floorCallService.setCallLock(true);
        Files.write(button.toPath(), "0".getBytes());
        Thread.sleep(700);
        assertNull(shadowOf(app).getNextStartedActivity());

        AppHost.floorCallService.setCallLock(false);
        Intent[] started = new Intent[1];
        assertTrue(AppHost.waitUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 3000));
        Files.write(button.toPath(), "1".getBytes());
        assertTrue(started[0].getBooleanExtra(MyCallFragment.EXTRA_IS_FLOOR_CALL, false));
        // Awake while the ringtone plays for its second, then released.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(AppHost.waitUntil(() -> !ShadowPowerManager.getLatestWakeLock().isHeld(), 3000));

        controller.newIntent(started[0]).pause().resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Floorcall: Open door?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitUntil(() -> "1".equals(AppHost.sys("class/gpio/gpio130/value")), 3000));
        assertEquals("out", AppHost.sys("class/gpio/gpio130/direction"));
        assertTrue(AppHost.waitUntil(() -> "0".equals(AppHost.sys("class/gpio/gpio130/value")), 3000));
    }

    @Test
    public void unreadableRingtoneDoesNotBlockTheNextPress() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource(MyCallFragment.RINGTONE_PATH + "bigben.WAV"),
                new IOException("unreadable"));
        ((AudioManager) app.getSystemService(AudioManager.class)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        controller = AppHost.start();
        File button = pointListenerAtTempFile();
        for (int press = 0; press < 2; press++) {
            Files.write(button.toPath(), "0".getBytes());
            assertTrue(AppHost.waitUntil(() -> shadowOf(app).getNextStartedActivity() != null, 3000));
            Files.write(button.toPath(), "1".getBytes());
            Thread.sleep(300);
        }
    }

    @Test
    public void loadContactsRestartsTheFloorCallListenerWithNewSettings() throws Exception {
        controller = AppHost.start();
        Object before = field(AppHost.floorCallService, "listenerThread");
        AppHost.settings(Map.of("pref_floor_call_duration", "4"));
        AppHost.callFragment(controller.get()).loadContacts();
        Thread after = (Thread) field(AppHost.floorCallService, "listenerThread");
        assertFalse(((Thread) before).isAlive());
        assertTrue(after != before && after.isAlive());
        assertEquals(4, field(AppHost.floorCallService, "ringtoneDuration"));
    }

    @Test
    public void muteButtonTogglesTheNotificationVolume() {
        AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
        controller = AppHost.start();
        Button mute = controller.get().findViewById(R.id.buttonMute);
        assertEquals(R.drawable.speaker_mute, shadowOf(mute.getBackground()).getCreatedFromResId());

        mute.performClick(); // nothing saved yet: the stream's maximum
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 2, 0);
        mute.performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(R.drawable.speaker_mute, shadowOf(mute.getBackground()).getCreatedFromResId());
        mute.performClick();
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(R.drawable.speaker_on, shadowOf(mute.getBackground()).getCreatedFromResId());

        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AudioService.BROADCAST_MESSAGE_VOLUME_CHANGED));
        AppHost.idle();
        assertEquals(R.drawable.speaker_mute, shadowOf(mute.getBackground()).getCreatedFromResId());
    }

    @Test
    public void autostartStartsTheAppAfter15sOnlyWhenSwitchedOn() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        AppHost.settings(Map.of("pref_autostart", true));
        long start = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle();
        assertTrue(System.currentTimeMillis() - start >= 15000);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void ringtonesAreCopiedOnceAndKept() throws Exception {
        File dir = Files.createTempDirectory("Ringtones").toFile();
        Field path = CopyRingtone.class.getDeclaredField("RINGTONE_PATH");
        path.setAccessible(true);
        path.set(null, dir.getPath() + "/");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = AppHost.start();
        File copy = new File(dir, "bigben.WAV");
        assertEquals(new File("src/main/assets/ringtones/bigben.WAV").length(), copy.length());

        Files.write(copy.toPath(), "mine".getBytes());
        new CopyRingtone(app).execute();
        assertEquals("mine", new String(Files.readAllBytes(copy.toPath())));
    }

    private File pointListenerAtTempFile() throws Exception {
        File button = File.createTempFile("gpio", "value");
        Files.write(button.toPath(), "1".getBytes());
        Object listener = field(AppHost.floorCallService, "listenerThread");
        Field file = listener.getClass().getDeclaredField("myFile");
        file.setAccessible(true);
        file.set(listener, button);
        return button;
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
