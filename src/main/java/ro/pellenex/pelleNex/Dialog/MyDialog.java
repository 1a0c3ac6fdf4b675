/*
 * Wraps a non-cancelable, title-less AlertDialog whose content is the progress_dialog layout. show
 * and dismiss return without acting when the context is null or its activity is finishing or
 * destroyed, so no window call reaches a dead activity. Both methods cast the context to Activity,
 * so it must be one.
 */
package ro.pellenex.pelleNex.Dialog;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.EcoLog;

public class MyDialog {
    private static String TAG = "MyDialog";
    private AlertDialog dialog;
    private Context context;

    public MyDialog(Context context) {
        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(context, R.style.MyTheme);
        View mView = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null);
        mDialogBuilder.setView(mView);
        // Because the dialog is not cancelable, the back key and outside taps leave it open, and
        // only dismiss closes it.
        mDialogBuilder.setCancelable(false);
        dialog = mDialogBuilder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.context = context;
    }

    public void dismiss() {
        try {
            // Activity already free
            if (context == null || ((Activity) context).isDestroyed() || ((Activity) context).isFinishing())
                return;
            if (dialog != null && isShowing())
                dialog.dismiss();
        } catch (IllegalArgumentException e) {
            EcoLog.e(TAG, e.getMessage());
        }

    }

    public boolean isShowing() {
        // dialog is assigned in the constructor, so this call does not meet a null field.
        return dialog.isShowing();
    }

    public void show() {
        try {
            // Activity already free
            if (context == null || ((Activity) context).isDestroyed() || ((Activity) context).isFinishing())
                return;
            dialog.show();
        } catch (Exception ignored) {
        }
    }
}
