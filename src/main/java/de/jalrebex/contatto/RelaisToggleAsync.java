/*
 * Background task that pulses a relay output. Where needed, it first sets the GPIO direction to
 * output, then drives the pin high, sleeps for the given number of seconds, and drives it low.
 * Commands are chosen on each call by Build.MODEL and then Build.BOARD; the VI.r4 uses an
 * LED-class brightness file and skips the direction step. Each write runs in its own su shell, and
 * errors are only logged.
 */
package de.jalrebex.contatto;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;

public class RelaisToggleAsync extends AsyncTask<Integer, Void, Void>
{
    public static final String MODEL_VI_R4 = "VI.r4";

    private String getGpioDirectionOut() {
        if (Build.MODEL.equals(MODEL_VI_R4)) {
            // Null tells doInBackground to skip the direction write for this model.
            return null;
        }
        else if (Build.BOARD.equals("rk30sdk")) {
            return "echo out > /sys/class/gpio/gpio48/direction";
        }
        else {
            return "echo out > /sys/class/gpio/gpio130/direction";
        }
    }

    private String getDoorOpen() {
        if (Build.MODEL.equals(MODEL_VI_R4)) {
            return "echo 1 > /sys/class/leds/gpio1/brightness";
        }
        else if (Build.BOARD.equals("rk30sdk")) {
            return "echo 1 > /sys/class/gpio/gpio48/value";
        }
        else {
            return "echo 1 > /sys/class/gpio/gpio130/value";
        }
    }

    private String getDoorClose() {
        if (Build.MODEL.equals(MODEL_VI_R4)) {
            return "echo 0 > /sys/class/leds/gpio1/brightness";
        }
        else if (Build.BOARD.equals("rk30sdk")) {
            return "echo 0 > /sys/class/gpio/gpio48/value";
        }
        else {
            return "echo 0 > /sys/class/gpio/gpio130/value";
        }
    }

    /**
     * Write failures are caught here and not passed on, so a failed open still lets the sleep and
     * the close write run.
     */
    private void setGPIO(String command) {
        DataOutputStream os = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command + "\n");
            os.flush();
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
        } catch (IOException ex) {
            Log.d("CONTATTO", " Relaistoggle: " + "IOException");
            ex.printStackTrace();
        } catch (InterruptedException ex) {
            Log.d("CONTATTO", " Relaistoggle: " + "InterruptedException");
            ex.printStackTrace();
        } catch (Exception ex) {
            Log.d("CONTATTO", " Relaistoggle: " + "UnknownException");
            ex.printStackTrace();
        } finally {
            if(os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            // Closes the shell's other streams too.
            if(process != null) {
                process.destroy();
            }
        }
    }

    @Override
    protected Void doInBackground(Integer... params) {
        // Needs at least one argument, in seconds. For example, execute(3) gives 3000 ms, so the
        // output stays high for about three seconds.
        int sec = params[0] * 1000;
        String directionOut = getGpioDirectionOut();
        String doorOpen = getDoorOpen();
        String doorClose = getDoorClose();
        try {
            if(directionOut != null) {
                setGPIO(directionOut);
            }
            setGPIO(doorOpen);
            // The sleep blocks only this background thread, not the caller.
            Thread.sleep(sec);
            setGPIO(doorClose);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
