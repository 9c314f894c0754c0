/*
 * Holds one process-wide wake lock that turns the screen on at full brightness and keeps it on.
 * The context from the first getInstance call creates the lock, and later contexts are ignored.
 * The isHeld checks limit the lock to a single hold, so one release frees it however often acquire
 * was called.
 */
package de.jalrebex.contatto;

import android.content.Context;
import android.os.PowerManager;

public class MyWakeLock
{
    private static MyWakeLock myInstance;

    private PowerManager.WakeLock wakeLock;

    private MyWakeLock(Context context)
    {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP , "contatto:MyWakelockTag");
    }

    public static synchronized MyWakeLock getInstance(Context context)
    {
        if(myInstance == null)
        {
            myInstance = new MyWakeLock(context);
        }
        return myInstance;
    }

    public synchronized void acquire()
    {
        // Android wake locks count their holds by default, so without this check each extra
        // acquire would need its own release.
        if(!wakeLock.isHeld())
        {
            wakeLock.acquire();
        }
    }

    public synchronized void release()
    {
        if(wakeLock.isHeld())
        {
            wakeLock.release();
        }
    }
}
