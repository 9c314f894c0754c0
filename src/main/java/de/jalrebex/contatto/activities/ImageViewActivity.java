/*
 * Shows one image full screen from a Uri passed in the launching intent's extras, and lets the
 * user drag it with one finger, pinch to zoom and double-tap to reset. Every touch event reaches
 * onTouchEvent, which feeds it first to the scale and gesture detectors and then applies its own
 * drag logic. The two listeners and the drag code all change the same ImageView, and the listeners
 * also share mScaleFactor. onCreate must run before any touch arrives, since it finds the view and
 * creates both detectors.
 */
package de.jalrebex.contatto.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import de.jalrebex.contatto.R;
import de.jalrebex.contatto.fragments.MyListFragment;

public class ImageViewActivity extends Activity {

    private ImageView iv;
    /**
     * Total zoom, multiplied by each pinch step and held between 0.1 and 10; a double tap sets it
     * back to 1.
     */
    private float mScaleFactor = 1.f;
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;

    /**
     * Offset from the finger's raw screen position to the view's position, so during a drag the
     * view sits at finger plus offset. For example, with the view at x 100 and the finger down at
     * raw x 300, the offset is -200, and a move to 350 puts the view at 150.
     */
    private float xCoOrdinate, yCoOrdinate;
    private int oldX = 0;
    private int oldY = 0;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow simply closes this activity.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Back");
        setContentView(R.layout.activity_image_view);

        Bundle extras = getIntent().getExtras();
        // The Uri that MyListFragment stores under the same key.
        Uri myUri = (Uri) extras.get(MyListFragment.EXTRA_IMAGE_PATH);

        iv = findViewById(R.id.imageView6);

        iv.setImageURI(myUri);

        mScaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());
        mGestureDetector = new GestureDetector(this, new GestureListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleGestureDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // One finger drags the image; the offset is taken where the finger went down, and again
        // from the finger that stays when one of two lifts, so the image does not jump.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            xCoOrdinate = iv.getX() - event.getRawX();
            yCoOrdinate = iv.getY() - event.getRawY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            // With two fingers down, the finger that stays is whichever index is not the one
            // lifting.
            int stays = event.getActionIndex() == 0 ? 1 : 0;
            xCoOrdinate = iv.getX() - event.getRawX(stays);
            yCoOrdinate = iv.getY() - event.getRawY(stays);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
            iv.setX(event.getRawX() + xCoOrdinate);
            iv.setY(event.getRawY() + yCoOrdinate);
        }
        // Every touch is reported as consumed.
        return true;
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied whenever the window regains focus, so the navigation bar is hidden again on
        // return.
        if (hasFocus) {
            hideNavigation();
        }
    }

    private void hideNavigation() {
        getWindow()
                .getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }


    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // Reports the down as handled so the detector keeps following the gesture.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {

            // Undoes both zoom and drag: scale goes back to 1 and the view returns to 0,0 in its
            // parent.
            mScaleFactor = 1.f;
            iv.setScaleX(1f);
            iv.setScaleY(1f);
            iv.setX(0f);
            iv.setY(0f);
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector's factor is the change since the previous scale event, so multiplying
            // accumulates it. For example, 1.0 times 1.2 times 1.5 gives 1.8, and a running total
            // of 20 is clamped to 10.
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 10.0f));

            iv.setScaleX(mScaleFactor);
            iv.setScaleY(mScaleFactor);
            return true;
        }
    }
}
