package de.jalrebex.contatto.mjpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the JPEG frames of a multipart/x-mixed-replace stream. A thread of its own reads and
 * decodes the stream; the frames reach the view on the main thread.
 */
public class MjpegView extends View {
    private static final String TAG = "MJPEG";
    private static final Pattern CONTENT_LENGTH = Pattern.compile("(?i)content-length:\\s*(\\d+)");

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect dest = new Rect();
    /** The newest decoded frame that the main thread has not taken yet. */
    private final AtomicReference<Bitmap> next = new AtomicReference<>();
    private Bitmap frame;
    private int dispWidth;
    private int dispHeight;
    private volatile Thread reader;
    private volatile boolean screenshot;

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResolution(int width, int height) {
        dispWidth = width;
        dispHeight = height;
        invalidate();
    }

    /** True from the start of a playback until stopPlayback, even if the camera stopped sending. */
    public boolean isStreaming() {
        return reader != null;
    }

    /**
     * Reads the stream until stopPlayback; the stream is closed by the reading thread itself.
     */
    void startPlayback(final InputStream stream) {
        reader = new Thread("MjpegView") {
            @Override
            public void run() {
                try (InputStream in = new BufferedInputStream(stream)) {
                    byte[] jpeg;
                    while (reader == this && (jpeg = readFrame(in)) != null) {
                        Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                        if (bmp == null) continue;
                        if (screenshot) {
                            screenshot = false;
                            writePng(bmp);
                        }
                        // A frame the main thread has not taken yet is dropped for the newer one.
                        Bitmap old = next.getAndSet(bmp);
                        if (old == null) post(show);
                        else old.recycle();
                    }
                } catch (IOException e) {
                    Log.d(TAG, "stream: " + e.getMessage());
                }
            }
        };
        reader.start();
    }

    /**
     * Ends the stream: the reading thread stops after the frame it is reading.
     */
    public void stopPlayback() {
        reader = null;
        screenshot = false;
    }

    /**
     * Writes the next decoded frame, which is the current one while streaming, as tmp.png into
     * getExternalFilesDir(null); when called before a stream starts, its first frame is written.
     */
    public void getScreenshot() {
        screenshot = true;
    }

    public void freeCameraMemory() {
        Bitmap b = next.getAndSet(null);
        if (b != null) b.recycle();
        if (frame != null) frame.recycle();
        frame = null;
    }

    private final Runnable show = new Runnable() {
        @Override
        public void run() {
            Bitmap b = next.getAndSet(null);
            if (b == null) return;
            if (frame != null) frame.recycle();
            frame = b;
            invalidate();
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        if (frame == null) return;
        int w = dispWidth > 0 ? dispWidth : getWidth();
        int h = dispHeight > 0 ? dispHeight : getHeight();
        int left = (getWidth() - w) / 2;
        int top = (getHeight() - h) / 2;
        dest.set(left, top, left + w, top + h);
        canvas.drawBitmap(frame, null, dest, paint);
    }

    /** Written beside tmp.png and then renamed, so tmp.png is never seen half written. */
    private void writePng(Bitmap bmp) {
        File dir = getContext().getExternalFilesDir(null);
        File part = new File(dir, "tmp.png.part");
        try (OutputStream out = new FileOutputStream(part)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.d(TAG, "screenshot: " + e.getMessage());
            return;
        }
        part.renameTo(new File(dir, "tmp.png"));
    }

    /**
     * Returns the next JPEG of the stream, from its start marker FF D8 on. The part headers before
     * it give its Content-Length; without one the JPEG ends at the first end marker FF D9.
     */
    private static byte[] readFrame(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int prev = -1;
        int b;
        while ((b = in.read()) != -1 && !(prev == 0xFF && b == 0xD8)) {
            head.write(b);
            prev = b;
        }
        if (b == -1) return null;
        Matcher m = CONTENT_LENGTH.matcher(head.toString("ISO-8859-1"));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        jpeg.write(0xFF);
        jpeg.write(0xD8);
        if (m.find()) {
            byte[] rest = new byte[Math.max(0, Integer.parseInt(m.group(1)) - 2)];
            new DataInputStream(in).readFully(rest);
            jpeg.write(rest);
            return jpeg.toByteArray();
        }
        prev = 0xD8;
        while ((b = in.read()) != -1) {
            jpeg.write(b);
            if (prev == 0xFF && b == 0xD9) return jpeg.toByteArray();
            prev = b;
        }
        return null;
    }
}
