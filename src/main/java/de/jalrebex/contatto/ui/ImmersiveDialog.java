/*
 * An AlertDialog builder whose show creates the dialog, marks its window not focusable, shows it,
 * and then sets sticky immersive flags on the decor view that hide the navigation bar.
 */
package de.jalrebex.contatto.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

public class ImmersiveDialog extends AlertDialog.Builder
{
    private AlertDialog mAlertDialog;
    private Context mContext;

    public ImmersiveDialog(Context context)
    {
        super(context);
        mContext = context;
    }

    @Override
    public AlertDialog show()
    {
        mAlertDialog = super.create();

        // The flag is set before show, so the window does not take focus as it appears.
        mAlertDialog.getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        mAlertDialog.show();
        mAlertDialog.getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        return mAlertDialog;
    }
}
