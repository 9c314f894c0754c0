package de.jalrebex.contatto;

import android.view.Menu;
import android.view.View;
import android.widget.Button;

import de.jalrebex.contatto.activities.MainActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test: starts the app in Robolectric, its host here, and prints what the screen shows.
 * The settings are what a user would enter, as -Dsettings="key=value;key=value" (true and false
 * are stored as switches). Run: mvn test -Dtest=AppStart -Dsettings="..."
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static final int[] BUTTONS = {R.id.buttonCam1, R.id.buttonCam2, R.id.buttonCam3, R.id.buttonCam4,
            R.id.buttonCall, R.id.buttonDoor, R.id.buttonMute, R.id.buttonKeypad};

    @Test
    public void start() {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String pair : System.getProperty("settings", "").split(";")) {
            int eq = pair.indexOf('=');
            if (eq < 1) continue;
            String value = pair.substring(eq + 1);
            values.put(pair.substring(0, eq).trim(),
                    value.equals("true") || value.equals("false") ? (Object) Boolean.valueOf(value) : value);
        }
        AppHost.settings(values);
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        AppHost.waitUntil(() -> false, 1000);

        System.out.println("== " + activity.getTitle() + " ==");
        for (int i = 0; i < activity.getActionBar().getTabCount(); i++) {
            System.out.println("tab: " + activity.getActionBar().getTabAt(i).getText());
        }
        Menu menu = AppHost.menu(activity);
        if (menu != null) {
            int icon = AppHost.resId(menu.getItem(0).getIcon());
            System.out.println("status icon: " + (icon > 0 ? activity.getResources().getResourceEntryName(icon) : "?"));
        }
        for (int id : BUTTONS) {
            Button b = activity.findViewById(id);
            System.out.println("button " + b.getText() + ": " + (b.isEnabled() ? "enabled" : "disabled")
                    + (b.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        AppHost.stop(controller);
    }
}
