/*
 * Android view and dialog helpers; dpToPixels and createListDialog read the context and current
 * activity from the DorteviaManager singleton each time they are called.
 */
package com.dortevia.sdk.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortevia.sdk.managers.DorteviaManager;

public class UiUtils {

    /**
     * Replaces any existing layout params with new wrap-content LinearLayout params, and returns
     * the same label for chaining.
     */
    public static TextView styleLabel(TextView label, String text, int id, int bottomMargin) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 0, bottomMargin);
		label.setText(text);
		label.setTextColor(Color.WHITE);
		label.setGravity(Gravity.CENTER_HORIZONTAL);
		label.setId(id);
		layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		label.setLayoutParams(layoutParams);
        return label;
	}

    public static float dpToPixels(float dp) {
        final Resources resources = DorteviaManager.getInstance().getContext().getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by densityDpi over the 160 dpi baseline; e.g. at 480 dpi, 10 dp gives 10 * 3 = 30
        // pixels.
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Returns only a cancelable builder; the caller still has to create and show the dialog.
     */
    public static AlertDialog.Builder createListDialog(String title, String[] options, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(DorteviaManager.getInstance().getCurrentActivity())
                .setTitle(title)
                .setItems(options, listener)
                .setCancelable(true);
    }

    public static void setDialogGravity (AlertDialog dialog, int gravity){
        Window window = dialog.getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.gravity = gravity;
        // Besides moving the window, this clears the dim-behind flag so content under the dialog
        // is not darkened.
        windowParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(windowParams);
    }

    public static boolean isDialogShowing(AlertDialog dialog) {
        return dialog != null && dialog.isShowing();
    }
}
