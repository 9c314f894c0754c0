/*
 * Robolectric tests that write a blank 64x36 PNG into the app's cache directory, start
 * ImageViewActivity with that file's URI, and then feed synthetic touches to the activity's
 * onTouchEvent through touch. setUp runs before every test, so each test gets a fresh activity,
 * the ImageView it drives, and a new gesture start time. touch stamps each event at downTime plus
 * an offset, so events that share a downTime form one gesture. Shifting downTime starts a separate
 * gesture.
 */
package de.jalrebex.contatto;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import de.jalrebex.contatto.activities.ImageViewActivity;
import de.jalrebex.contatto.fragments.MyListFragment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageViewActivityTest {
    private ImageViewActivity activity;
    private ImageView iv;
    private long downTime;

    @Before
    public void setUp() throws Exception {
        // The bitmap's pixels are never set; only its size matters, and showsTheSnapshot checks
        // that the decoded drawable keeps 64 by 36.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "snapshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewActivity.class);
        intent.putExtra(MyListFragment.EXTRA_IMAGE_PATH, Uri.fromFile(png));
        activity = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
        iv = activity.findViewById(R.id.imageView6);
        // Every event of a gesture shares this down time, and its event time is this value plus
        // the offset given to touch.
        downTime = SystemClock.uptimeMillis();
    }

    @Test
    public void showsTheSnapshot() {
        assertEquals(64, iv.getDrawable().getIntrinsicWidth());
        assertEquals(36, iv.getDrawable().getIntrinsicHeight());
    }

    @Test
    public void pinchZoomIsClampedAndDoubleTapResets() {
        touch(MotionEvent.ACTION_DOWN, 0, 100f);
        // The pointer index 1 is shifted into the action bits, so the second finger goes down at
        // (300, 300) while the first stays at (100, 100).
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 100f, 300f);
        // Each move pushes the second finger 400 further out, to (8300, 8300) after 20 steps. The
        // finger distance grows from 200·√2 to 8200·√2, a ratio of 41, yet the scale is expected
        // to stop at 10.
        for (int i = 1; i <= 20; i++) {
            touch(MotionEvent.ACTION_MOVE, 10 + 10 * i, 100f, 300f + 400f * i);
        }
        assertEquals(10f, iv.getScaleX(), 0.001f);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 220, 100f, 8300f);
        touch(MotionEvent.ACTION_UP, 230, 100f);

        // A second later the taps form a new gesture: down and up at 0 and 50 ms, then again at
        // 100 and 150 ms, a double tap that must reset both scale and position.
        downTime += 1000;
        touch(MotionEvent.ACTION_DOWN, 0, 100f);
        touch(MotionEvent.ACTION_UP, 50, 100f);
        touch(MotionEvent.ACTION_DOWN, 100, 100f);
        touch(MotionEvent.ACTION_UP, 150, 100f);
        assertEquals(1f, iv.getScaleX(), 0.001f);
        assertEquals(0f, iv.getX(), 0.001f);
    }

    @Test
    public void oneFingerDragsTheImage() {
        // Moving one finger from (100, 100) to (160, 160) must shift the view by 60 on both axes.
        touch(MotionEvent.ACTION_DOWN, 0, 100f);
        touch(MotionEvent.ACTION_MOVE, 20, 160f);
        assertEquals(60f, iv.getX(), 0.001f);
        assertEquals(60f, iv.getY(), 0.001f);

        // The first finger lifts after a second went down; the one that stays drags on.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 30, 160f, 300f);
        // No index bits are set here, so pointer index 0, the first finger, is the one that lifts.
        touch(MotionEvent.ACTION_POINTER_UP, 40, 160f, 300f);
        // The remaining finger goes from 300 to 310, so the drag must add 10 to the earlier 60,
        // giving 70.
        touch(MotionEvent.ACTION_MOVE, 50, 310f);
        assertEquals(70f, iv.getX(), 0.001f);
        assertEquals(70f, iv.getY(), 0.001f);
    }

    /** One event with a pointer at (x, x) for each given x. */
    private void touch(int action, long at, float... xs) {
        // Pointer ids equal their index in xs, so the first x always belongs to pointer id 0.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = xs[i];
        }
        // The event comes from MotionEvent's pool and is recycled once the activity has handled
        // it.
        MotionEvent e = MotionEvent.obtain(downTime, downTime + at, action, xs.length, props, coords,
                0, 0, 1f, 1f, 0, 0, 0, 0);
        activity.onTouchEvent(e);
        e.recycle();
    }
}
