package de.jalrebex.contatto.mjpeg;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens a camera's MJPEG stream, params {url, user, password}, and hands it to the view. The
 * listener hears onDoReadComplete once that is done, followed by onImageError when the camera
 * could not be opened.
 */
public class DoRead extends AsyncTask<String, Void, InputStream> {
    private static final String TAG = "MJPEG";
    private static final int TIMEOUT_MS = 5000;
    private static final String MJPEG_TYPE = "multipart/x-mixed-replace";

    public interface DoReadCompleteListener {
        void onDoReadComplete();

        void onImageError();
    }

    private final Activity activity;
    private final MjpegView mv;
    private final DoReadCompleteListener listener;

    public DoRead(Activity activity, MjpegView mv, DoReadCompleteListener listener) {
        this.activity = activity;
        this.mv = mv;
        this.listener = listener;
    }

    @Override
    protected InputStream doInBackground(String... params) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(params[0]).openConnection();
            con.setConnectTimeout(TIMEOUT_MS);
            // Also ends a reading thread whose camera stopped sending.
            con.setReadTimeout(TIMEOUT_MS);
            if (params[1] != null && params[1].length() > 0) {
                String auth = params[1] + ":" + (params[2] == null ? "" : params[2]);
                con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP));
            }
            String type = con.getContentType();
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK && type != null
                    && type.regionMatches(true, 0, MJPEG_TYPE, 0, MJPEG_TYPE.length())) {
                return con.getInputStream();
            }
            Log.d(TAG, "not an MJPEG stream: " + con.getResponseCode() + " " + type);
            con.disconnect();
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "open: " + e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(InputStream stream) {
        if (activity.isDestroyed()) {
            // The fragment is gone with its activity: a stream that arrives now is closed unread.
            try {
                if (stream != null) stream.close();
            } catch (IOException e) {
                Log.d(TAG, "close: " + e.getMessage());
            }
            return;
        }
        if (stream != null) mv.startPlayback(stream);
        listener.onDoReadComplete();
        if (stream == null) listener.onImageError();
    }
}
