package de.jalrebex.contatto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import camera.CameraStandIn;
import de.jalrebex.contatto.activities.MainActivity;
import de.jalrebex.contatto.mjpeg.MjpegView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Camera 1 of the call page against the camera stand-in, which sends 320x240 frames.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {
    private CameraStandIn camera;
    private ActivityController<MainActivity> controller;
    private View page;
    private MjpegView mv;
    private Bitmap drawn;
    private Rect drawnAt;

    private void start(String password) throws Exception {
        camera = new CameraStandIn(0, "admin", "secret");
        Map<String, Object> settings = new HashMap<>();
        settings.put("pref_active_contact_1", true);
        settings.put("pref_url_video_contact_1", "http://127.0.0.1:" + camera.getPort() + "/video");
        settings.put("pref_cam_user_contact_1", "admin");
        settings.put("pref_cam_password_contact_1", password);
        AppHost.settings(settings);
        controller = AppHost.start();
        page = AppHost.callFragment(controller.get()).getView();
        mv = page.findViewById(R.id.mjpegView1);
    }

    @After
    public void tearDown() {
        if (controller != null) AppHost.stop(controller);
        if (camera != null) camera.stop();
    }

    private void clickCam1() {
        page.findViewById(R.id.buttonCam1).performClick();
    }

    private boolean callEnabled() {
        return page.findViewById(R.id.buttonCall).isEnabled();
    }

    private void waitFor(BooleanSupplier condition) {
        assertTrue(AppHost.waitUntil(condition, 10000));
    }

    /** The frame that drawing the view shows, or null. */
    private Bitmap shownFrame() {
        drawn = null;
        mv.draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                drawn = bitmap;
                drawnAt = new Rect(dst);
            }
        });
        return drawn;
    }

    private static boolean readerRunning() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("MjpegView") && t.isAlive()) return true;
        }
        return false;
    }

    @Test
    public void selectingCameraShowsItsFramesAndEnablesCall() throws Exception {
        start("secret");
        clickCam1();
        waitFor(() -> shownFrame() != null);
        Bitmap first = drawn;
        assertEquals(320, first.getWidth());
        assertEquals(1024, drawnAt.width());
        assertEquals(768, drawnAt.height());
        waitFor(() -> shownFrame() != first);
        assertTrue(mv.isStreaming());
        assertTrue(callEnabled());
        // The tab lock: no tabs while a camera streams.
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, controller.get().getActionBar().getNavigationMode());
    }

    @Test
    public void selectingAgainStopsStream() throws Exception {
        start("secret");
        clickCam1();
        waitFor(mv::isStreaming);
        clickCam1();
        assertFalse(mv.isStreaming());
        assertFalse(callEnabled());
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, controller.get().getActionBar().getNavigationMode());
        waitFor(() -> !readerRunning());
    }

    @Test
    public void wrongPasswordDeselects() throws Exception {
        start("wrong");
        clickCam1();
        assertTrue(callEnabled());
        waitFor(() -> !callEnabled());
        assertFalse(mv.isStreaming());
    }

    @Test
    public void screenshotWritesTmpPng() throws Exception {
        start("secret");
        File png = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "tmp.png");
        png.delete();
        // As for an incoming call: asked for right after the selection, before the stream is open.
        clickCam1();
        mv.getScreenshot();
        waitFor(() -> {
            Bitmap b = png.exists() ? BitmapFactory.decodeFile(png.getPath()) : null;
            return b != null && b.getWidth() == 320 && b.getHeight() == 240;
        });
    }
}
