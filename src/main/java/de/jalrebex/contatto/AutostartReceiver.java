/*
 * Starts the main activity about fifteen seconds after a broadcast arrives, but only when the
 * autostart preference is set; it defaults to off. onReceive stores the context and the pending
 * result in fields, and the inner background task reads both later. Those fields must therefore be
 * assigned before the task is executed.
 */
package de.jalrebex.contatto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import de.jalrebex.contatto.activities.MainActivity;

public class AutostartReceiver extends BroadcastReceiver
{
    private Context context;
    private PendingResult pendingResult;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.context = context;
        // The intent is not inspected; the preference alone decides whether anything happens.
        if(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.PREF_KEY_AUTOSTART), false))
        {
            // Keeps the broadcast, and so the process, alive until the activity is started.
            pendingResult = goAsync();
            (new StartActivity()).execute();
        }
    }

    public class StartActivity extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            // wait 15s before starting the activity
            try
            {
                Thread.sleep(15000);
            }
            catch(InterruptedException ex)
            {
                // An interrupted sleep is only logged, and the activity is then started early.
                ex.printStackTrace();
            }
            Intent activityIntent = new Intent(context, MainActivity.class);
            // A new task is required because the context here is not an activity.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activityIntent);
            // The broadcast is released only after startActivity, so the process stays alive until
            // the launch is requested.
            pendingResult.finish();
            return null;
        }
    }
}
