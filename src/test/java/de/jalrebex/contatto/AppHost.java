package de.jalrebex.contatto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import de.jalrebex.contatto.activities.MainActivity;
import de.jalrebex.contatto.fragments.MyCallFragment;
import de.jalrebex.contatto.services.AudioService;
import de.jalrebex.contatto.services.FloorCallService;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Robolectric as the app's host, as a device would be: it creates the two services that
 * MyCallFragment binds, hands their binders to bindService, and starts MainActivity through the
 * real manifest and application. Used by the tests and by AppStart.
 */
public final class AppHost {
    public static AudioService audioService;
    public static FloorCallService floorCallService;

    private AppHost() {
    }

    /** Stores what a user would enter in the settings screen (booleans and strings). */
    public static void settings(Map<String, ?> values) {
        android.content.SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (Map.Entry<String, ?> e : values.entrySet()) {
            if (e.getValue() instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) e.getValue());
            else editor.putString(e.getKey(), String.valueOf(e.getValue()));
        }
        editor.commit();
    }

    public static ActivityController<MainActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        // A new process: the singletons that keep the context of an earlier test's application go.
        resetStatic(de.jalrebex.contatto.utils.PrefUtils.class, "instance");
        resetStatic(MyWakeLock.class, "myInstance");
        resetStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
        audioService = bind(app, AudioService.class);
        floorCallService = bind(app, FloorCallService.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The first frames: the action bar builds the options menu.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return controller;
    }

    public static MyCallFragment callFragment(MainActivity activity) {
        return (MyCallFragment) activity.getFragmentManager().findFragmentByTag("call");
    }

    /** The options menu as the action bar built it and MyCallFragment.setMenu received it. */
    public static android.view.Menu menu(MainActivity activity) {
        try {
            java.lang.reflect.Field field = MyCallFragment.class.getDeclaredField("menu");
            field.setAccessible(true);
            return (android.view.Menu) field.get(callFragment(activity));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The drawable resource an icon or background was made from. */
    public static int resId(android.graphics.drawable.Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** A sysfs value written through the su stand-in, "" while there is none. */
    public static String sys(String path) {
        try {
            return new String(java.nio.file.Files.readAllBytes(
                    new java.io.File(System.getenv("SU_SYS_ROOT"), path).toPath())).trim();
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** A UDP port on 127.0.0.1 that nothing uses now. */
    public static int freePort() {
        try (java.net.DatagramSocket s = new java.net.DatagramSocket(0, java.net.InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        } catch (java.net.SocketException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the activity and the services' threads. */
    public static void stop(ActivityController<MainActivity> controller) {
        controller.pause().stop().destroy();
        floorCallService.onDestroy();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; false after the time-out. */
    public static boolean waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        idle();
        return condition.getAsBoolean();
    }

    private static void resetStatic(Class<?> cls, String name) {
        try {
            java.lang.reflect.Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T extends Service> T bind(Application app, Class<T> cls) {
        T service = Robolectric.setupService(cls);
        Intent intent = new Intent(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, cls), service.onBind(intent));
        return service;
    }
}
