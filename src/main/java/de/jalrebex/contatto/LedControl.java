/*
 * Drives a green and a red status LED by writing commands to sysfs through a root shell. The four
 * command strings are chosen once, when the class loads, from Build.MODEL and then Build.BOARD,
 * giving three hardware variants. The single shared instance's setLedState first stops any running
 * blink task. It then either writes a steady state directly or starts a Blinking task, which
 * toggles the LEDs every second until it is cancelled. Orange means both LEDs switched together.
 * setLedState and setLED share the instance lock, which keeps shell writes from the caller and
 * from the blink thread from overlapping.
 */
package de.jalrebex.contatto;

import android.os.AsyncTask;
import android.os.Build;

import java.io.DataOutputStream;
import java.io.IOException;

public class LedControl
{
    public static final String MODEL_VI_R4 = "VI.r4";

    private static LedControl myInstance;

    /**
     * On the GPIO fallback, the on commands write 0 and the off commands write 1; the sysfs LED
     * paths use 255 for on and 0 for off.
     */
    private static final String LED_GREEN_ON;
    private static final String LED_GREEN_OFF;
    private static final String LED_RED_ON;
    private static final String LED_RED_OFF;

    /**
     * Holds the running blink task, or null when the LEDs are steady, so the next state change can
     * cancel it.
     */
    private Blinking blinking;

    private LedControl()
    {
    }

    public static synchronized LedControl getInstance()
    {
        if(myInstance == null)
        {
            myInstance = new LedControl();
        }
        return myInstance;
    }

    static {
        // Evaluated once per process, before any instance exists, so the hardware is never
        // re-detected.
        LED_GREEN_ON = getLedGreenOn();
        LED_GREEN_OFF = getLedGreenOff();
        LED_RED_ON = getLedRedOn();
        LED_RED_OFF = getLedRedOff();
    }

    private static String getLedGreenOn() {
        // The model is checked before the board, so a VI.r4 uses the leds/work path whatever its
        // board reports.
        if (Build.MODEL.equals(MODEL_VI_R4)) {
            return "echo 255 > /sys/class/leds/work/brightness";
        }
        else if (Build.BOARD.equals("rk30sdk")) {
            return "echo 255 > /sys/class/leds/ksp0630:green/brightness";
        }
        else {
            return "echo 0 > /sys/class/gpio/gpio162/value";
        }
    }

    private static String getLedGreenOff() {
        if (Build.MODEL.equals(MODEL_VI_R4)) {
            return "echo 0 > /sys/class/leds/work/brightness";
        }
        else if (Build.BOARD.equals("rk30sdk")) {
            return "echo 0 > /sys/class/leds/ksp0630:green/brightness";
        }
        else {
            return "echo 1 > /sys/class/gpio/gpio162/value";
        }
    }

    private static String getLedRedOn() {
        if (Build.MODEL.equals(MODEL_VI_R4)) {
            return "echo 255 > /sys/class/leds/standby/brightness";
        }
        else if (Build.BOARD.equals("rk30sdk")) {
            return "echo 255 > /sys/class/leds/ksp0630:red/brightness";
        }
        else {
            return "echo 0 > /sys/class/gpio/gpio164/value";
        }
    }

    private static String getLedRedOff() {
        if (Build.MODEL.equals(MODEL_VI_R4)) {
            return "echo 0 > /sys/class/leds/standby/brightness";
        }
        else if (Build.BOARD.equals("rk30sdk")) {
            return "echo 0 > /sys/class/leds/ksp0630:red/brightness";
        }
        else {
            return "echo 1 > /sys/class/gpio/gpio164/value";
        }
    }

    public enum LedState {
        RED_ON, RED_BLINKING, GREEN_ON, GREEN_BLINKING, ORANGE_BLINKING, ALL_OFF
    }

    public synchronized void setLedState(LedState state) {
        if(blinking != null) {
            // cancel(true) also interrupts the blink thread, so a sleeping loop wakes and a
            // pending setLED on that thread returns without writing.
            blinking.cancel(true);
            while(!blinking.isCancelled()) {
                //Wait until the task reports cancelled
            }
            blinking = null;
        }
        // Steady states switch the other colour off first. The blink states only store a new task,
        // which sets its own starting LEDs.
        switch(state) {
            case GREEN_ON:
                setLED(LED_RED_OFF);
                setLED(LED_GREEN_ON);
                break;
            case GREEN_BLINKING:
                blinking = new Blinking();
                // The thread pool executor keeps this endless loop off the default serial
                // executor, where other tasks would otherwise wait behind it.
                blinking.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, LedState.GREEN_BLINKING);
                break;
            case RED_ON:
                setLED(LED_GREEN_OFF);
                setLED(LED_RED_ON);
                break;
            case RED_BLINKING:
                blinking = new Blinking();
                blinking.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, LedState.RED_BLINKING);
                break;
            case ORANGE_BLINKING:
                blinking = new Blinking();
                blinking.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, LedState.ORANGE_BLINKING);
                break;
            case ALL_OFF:
                setLED(LED_GREEN_OFF);
                setLED(LED_RED_OFF);
                break;
        }
    }

    private class Blinking extends AsyncTask<LedState, Void, Void>
    {
        @Override
        protected Void doInBackground(LedState... params)
        {
            // Only the three blink states reach this task; any other value falls through, and the
            // task ends at once.
            switch(params[0]) {
                case GREEN_BLINKING:
                    blinkingGreen();
                    break;
                case RED_BLINKING:
                    blinkingRed();
                    break;
                case ORANGE_BLINKING:
                    blinkingOrange();
                    break;
            }
            return null;
        }

        /**
         * Red is switched off once, then green is off for 1 s and on for 1 s, giving a 2 s cycle.
         * The loop ends at the next check after cancellation, or when an interrupted sleep throws.
         */
        private void blinkingGreen() {
            try {
                setLED(LED_RED_OFF);
                while(!isCancelled()) {
                    setLED(LED_GREEN_OFF);
                    Thread.sleep(1000);
                    setLED(LED_GREEN_ON);
                    Thread.sleep(1000);
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        private void blinkingRed() {
            try {
                setLED(LED_GREEN_OFF);
                while(!isCancelled()) {
                    setLED(LED_RED_OFF);
                    Thread.sleep(1000);
                    setLED(LED_RED_ON);
                    Thread.sleep(1000);
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        /**
         * No setup step is needed here because both colours are written on every half-cycle.
         */
        private void blinkingOrange() {
            try {
                while(!isCancelled()) {
                    setLED(LED_GREEN_OFF);
                    setLED(LED_RED_OFF);
                    Thread.sleep(1000);
                    setLED(LED_GREEN_ON);
                    setLED(LED_RED_ON);
                    Thread.sleep(1000);
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Each call starts a new su process, sends one command and waits for it to exit. Failures are
     * only logged. It shares the lock of setLedState, so a blink write either ends before a new
     * state is applied or, its task cancelled and its thread interrupted, is skipped.
     */
    private synchronized void setLED(String command) {
        if (Thread.currentThread().isInterrupted()) return;
        DataOutputStream os = null;
        Process process = null;
        try {
            // The command goes to the su shell's standard input, and "exit" ends the shell, so
            // waitFor returns once the write has run.
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command + "\n");
            os.flush();
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            // Kept set, so a cancelled blink loop ends at its next sleep.
            Thread.currentThread().interrupt();
        } finally {
            if(os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if(process != null) {
                // The process is destroyed even after a normal exit, which frees its streams.
                process.destroy();
            }
        }
    }
}
