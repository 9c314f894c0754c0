/*
 * Toggles the notification stream between muted and its earlier level, keeping that level in
 * private SharedPreferences so it can be restored. Muting schedules a Timer task that unmutes
 * after 12 hours and starts a thread that polls the volume every second. If the volume rises by
 * another route, the poller cancels the timer and sends a local broadcast so the UI can refresh.
 * Unmuting cancels the timer, interrupts the poller and restores the saved level. Clients reach
 * the instance through LocalBinder, and onCreate must have run first because it sets up the
 * preferences and AudioManager.
 */
package de.jalrebex.contatto.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import de.jalrebex.contatto.activities.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

public class AudioService extends Service {

    /**
     * Returned from onBind so that clients in the same process can call switchSilentMode and
     * isSilentMode directly on this service instance.
     */
    public class LocalBinder extends Binder {
        public AudioService getService() {
            return AudioService.this;
        }
    }

    /**
     * Action of the in-process broadcast sent when the volume changes outside a direct call, by
     * the 12-hour task or a manual unmute, so that receivers can query isSilentMode again.
     */
    public static final String BROADCAST_MESSAGE_VOLUME_CHANGED = "de.jalrebex.contatto.audioService.volume_changed";

    private final String SETTINGS_AUDIO_SERVICE = "de.jalrebex.contatto.audioService.settings";
    /**
     * Holds the notification volume from before muting; it is read back on unmute, with the stream
     * maximum as the default when nothing was stored.
     */
    private final String SETTINGS_AUDIO_OLD_NOTIFICATION_VALUE = SETTINGS_AUDIO_SERVICE + ".old_notification_value";

    /**
     * Both mTimer and myThread are created on each mute and stopped on the next unmute; they stay
     * null until the first mute.
     */
    private Timer mTimer;
    private Thread myThread;

    private LocalBinder mBinder = new LocalBinder();
    private AudioManager audioManager;
    private SharedPreferences audioSettings;

    private void sendBroadcast() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_MESSAGE_VOLUME_CHANGED);
        LocalBroadcastManager.getInstance(MainActivity.myApplicationContext).sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        audioSettings = getSharedPreferences(SETTINGS_AUDIO_SERVICE, Context.MODE_PRIVATE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }


    /**
     * A level above 0 takes the mute path and new_volume stays 0; otherwise the saved level is
     * restored. Example: at level 5, the value 5 is saved, the stream goes to 0, the timer is set
     * and the poller starts; the next call sees 0 and sets the stream back to 5.
     */
    public void switchSilentMode() {
        int current_vol = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        int new_volume = 0;
        if (current_vol > 0) {
            // mute sound
            audioSettings.edit().putInt(SETTINGS_AUDIO_OLD_NOTIFICATION_VALUE, current_vol).commit();

            // disable silent mode automatically after 12 hours
            mTimer = new Timer();
            // 12*3600*1000 = 43,200,000 ms, which still fits in an int.
            mTimer.schedule(new DisableSilentModeTask(), 12*3600*1000);

            // start thread that observers when silent mode is disabled manually
            myThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!Thread.currentThread().isInterrupted()) {
                        try {
                            int current_vol = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                            if (current_vol > 0) {
                                // remove timer for disable silent mode automatically
                                mTimer.cancel();
                                mTimer.purge();
                                // update ui
                                sendBroadcast();
                                // if volume is higher than 0 --> the user disabled the
                                // silent manually --> end thread
                                break;
                            } else {
                                // check again in 1s
                                Thread.sleep(1000);
                            }

                        } catch (InterruptedException e) {
                            // Restoring the interrupt flag makes the while test fail, so an
                            // interrupt from unmute ends the polling.
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            });
        } else {
            // switch to old value or to max volume

            // remove task for disabling the volume
            if (mTimer != null) {
                mTimer.cancel();
                mTimer.purge();
            }
            // stop thread
            if (myThread != null)
                myThread.interrupt();

            // Falls back to the stream maximum when no level was ever saved, for example when the
            // stream was already at 0 on the first call.
            new_volume = audioSettings.getInt(SETTINGS_AUDIO_OLD_NOTIFICATION_VALUE,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
        }
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, new_volume, AudioManager.FLAG_PLAY_SOUND);

        // start thread to check if mute switched was disabled manually
        if (new_volume == 0)
            myThread.start();
    }

    public boolean isSilentMode() {
        int current_vol = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        if (current_vol <= 0)
            return true;

        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed, but the timer and
        // poller held in memory are lost with the old instance.
        return START_STICKY;
    }

    /**
     * Runs on the Timer thread after 12 hours. The poller cancels this task if the volume rose
     * first, so here the stream is still muted and switchSilentMode takes the restore path before
     * the broadcast updates the UI.
     */
    class DisableSilentModeTask extends TimerTask {

        @Override
        public void run() {
            switchSilentMode();
            sendBroadcast();
        }
    }
}
