/*
 * Keeps at most one full-screen spinner dialog for the whole process, held in two static fields
 * with the context that opened it. show replaces a dialog owned by any other context by calling
 * hide first. hide always clears both fields, so the next show starts fresh even if dismissing
 * failed.
 */
package au.com.pelnovex.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

public class ProgressHud {

    /**
     * Set and cleared together with owner; a non-null value means a spinner was opened and not yet
     * hidden.
     */
    private static Dialog dialog = null;
    private static Context owner = null;

    // Shows one modal spinner over the screen; a second show from the same screen keeps the first.
    public static void show(Context ctx) {
        if (ctx == null)
            return;
        // A finishing or destroyed activity cannot host a new window, so the call returns and any
        // earlier spinner stays as it was.
        if (ctx instanceof Activity && (((Activity) ctx).isFinishing() || ((Activity) ctx).isDestroyed()))
            return;

        if (dialog != null) {
            // Compared by identity: the same Context object with its dialog still showing keeps
            // it; a dismissed one is rebuilt.
            if (owner == ctx && dialog.isShowing())
                return;
            hide();
        }

        Dialog hud = new Dialog(ctx);
        hud.requestWindowFeature(Window.FEATURE_NO_TITLE);
        hud.setContentView(new ProgressBar(ctx));
        Window window = hud.getWindow();
        // getWindow can return null; the transparent background leaves only the spinner visible.
        if (window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        hud.setCancelable(false);
        hud.setCanceledOnTouchOutside(false);
        hud.show();

        dialog = hud;
        owner = ctx;
    }

    public static void hide() {
        if (dialog != null) {
            try {
                if (dialog.isShowing())
                    dialog.dismiss();
            } catch (IllegalArgumentException ex) {
                // its screen has already gone, so has its window
                Common.printLog("ProgressHud hide " + ex.getMessage());
            }
        }
        // Cleared even when dismiss threw, so a dead dialog never blocks the next show.
        dialog = null;
        owner = null;
    }

}
