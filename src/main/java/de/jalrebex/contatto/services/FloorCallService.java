/*
 * Watches a GPIO value file for a floor call. When it signals, the service wakes the screen and
 * brings MainActivity forward, flagged as a floor call. If the notification volume is above 0, it
 * also loops the configured ringtone for the configured number of seconds. The work runs on a
 * FloorCallListener thread that reads the file every 250 ms. The ringtone name and duration are
 * read in onCreate and again in notifyNewConfig, which interrupts and joins the old thread before
 * starting a new one. Bound clients can suppress ringing with setCallLock; the lock is
 * synchronized because callers write it while the listener reads it.
 */
package de.jalrebex.contatto.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import de.jalrebex.contatto.MyWakeLock;
import de.jalrebex.contatto.R;
import de.jalrebex.contatto.activities.MainActivity;
import de.jalrebex.contatto.fragments.MyCallFragment;
import de.jalrebex.contatto.utils.PrefUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class FloorCallService extends Service {

    public class LocalBinderFloorCall extends Binder {
        public FloorCallService getService() {
            return FloorCallService.this;
        }
    }

    /**
     * Replaced by notifyNewConfig; the thread reads ringtone and ringtoneDuration, so those fields
     * are set before each new listener starts.
     */
    private FloorCallListener listenerThread;
    private final IBinder mBinder = new LocalBinderFloorCall();
    private AudioManager audioManager;
    private SharedPreferences mSharedPreferences;
    private boolean locked;
    private String ringtone;
    private int ringtoneDuration;

    /**
     * Interrupting and then joining waits for the running listener to leave its loop, including
     * any sleep that was cut short, before settings are reread and a new listener starts. The join
     * blocks the caller until then.
     */
    public void notifyNewConfig() {

        if (listenerThread != null) {
            listenerThread.interrupt();

            try {
                listenerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                listenerThread = null;
            }
        }

        PrefUtils mPrefUtils = PrefUtils.getInstance(getApplicationContext());
        ringtone = mPrefUtils.getFloorCallRingtone();
        ringtoneDuration = mPrefUtils.getFloorCallRingtoneDuration();
        mPrefUtils.isFloorCallEnabled();

        listenerThread = new FloorCallListener();
        listenerThread.start();
    }

    /**
     * Paired with the synchronized isLocked so the listener thread sees the latest value.
     */
    public synchronized void setCallLock(boolean lock) {
        locked = lock;
    }

    private synchronized boolean isLocked() {
        return locked;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults apply when the preference has no entry. The duration is stored as a string,
        // hence Integer.valueOf, so a non-numeric value throws NumberFormatException here.
        ringtone = mSharedPreferences.getString(getString(R.string.PREF_KEY_FLOOR_CALL_RINGTONES), "bigben.WAV");
        ringtoneDuration = Integer.valueOf(mSharedPreferences.getString(getString(R.string.PREF_KEY_FLOOR_CALL_DURATION), "10"));

        mSharedPreferences.getBoolean(getString(R.string.PREF_KEY_ENABLE_FLOOR_CALL), false);

        listenerThread = new FloorCallListener();
        listenerThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Only interrupts the listener; it is not joined, so it may still finish its current step
        // after onDestroy returns.
        listenerThread.interrupt();
    }

    private class FloorCallListener extends Thread {

        /**
         * The model and board checks choose which GPIO value file carries the call input; any
         * other device uses gpio56.
         */
        public static final String MODEL_VI_R4 = "VI.r4";

        /**
         * The path is resolved once, when the thread is constructed, and stays the same for the
         * thread's lifetime.
         */
        File myFile = new File(getFloorCallGpio());
        /**
         * Holds the player only during a ring and is set back to null after a normal ring.
         */
        MediaPlayer mediaPlayer;

        private String getFloorCallGpio() {
            if (Build.MODEL.equals(MODEL_VI_R4))
                return "/sys/class/gpio/gpio102/value";

            if (Build.BOARD.equals("rk30sdk"))
                return "/sys/class/gpio/gpio251/value";

            return "/sys/class/gpio/gpio56/value";
        }

        @Override
        public void run() {

            while (!Thread.currentThread().isInterrupted()) {

                try {

                    // A press counts only while no player is held and no lock is set. Because the
                    // pin is read again after each pass, a press that is still held when a ring
                    // ends starts another ring.
                    if (isPressed() && mediaPlayer == null && !isLocked()) {

                        Log.d("CONTATTO", "RINGING!!!!!");
                        try {

                            // wake up screen
                            MyWakeLock.getInstance(getApplicationContext()).acquire();

                            // switch to main activity
                            Intent dialogIntent = new Intent(getApplicationContext(), MainActivity.class);
                            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service
                            // context.
                            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            dialogIntent.putExtra(MyCallFragment.EXTRA_IS_FLOOR_CALL, true);
                            getApplicationContext().startActivity(dialogIntent);

                            // ring only if ringtone is enabled
                            if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 0) {
                                // play sound and wait for x seconds
                                mediaPlayer = new MediaPlayer();
                                mediaPlayer.setDataSource(MyCallFragment.RINGTONE_PATH + ringtone);
                                mediaPlayer.prepare();
                                mediaPlayer.setLooping(true);
                                mediaPlayer.start();
                                // This blocks the listener for the whole ring, for example 10 *
                                // 1000 = 10,000 ms with the default, and the pin is not read
                                // meanwhile. An interrupt here lands in the outer catch.
                                Thread.sleep(ringtoneDuration * 1000);
                                mediaPlayer.stop();
                                mediaPlayer.release();
                                mediaPlayer = null;
                            }

                            // free wakelock
                            MyWakeLock.getInstance(getApplicationContext()).release();

                        } catch (IOException e) {
                            e.printStackTrace();
                            // The ringtone could not be read: the player goes, so the next press
                            // rings again, and the screen may sleep.
                            mediaPlayer.release();
                            mediaPlayer = null;
                            MyWakeLock.getInstance(getApplicationContext()).release();
                        }

                    }

                    // A 250 ms pause between reads gives about four reads per second.
                    Thread.sleep(250);

                } catch (InterruptedException e) {
                    // Stops a ring that an interrupt cut short during the sleep, and frees its
                    // wake lock.
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        MyWakeLock.getInstance(getApplicationContext()).release();
                    }
                    // Restores the flag so the while test ends the loop.
                    Thread.currentThread().interrupt();
                }

            } // while
        } // run()

        /**
         * Returns true only when the first line of the file is exactly "0". A missing or
         * unreadable file logs the stack trace and counts as not pressed.
         */
        private boolean isPressed() {
            try {
                BufferedReader br = new BufferedReader(new FileReader(myFile));
                String line = br.readLine();
                br.close();

                if (line.equals("0")) {
                    return true;
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return false;
        }
    }

}
