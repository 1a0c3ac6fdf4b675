/*
 * Shows a simple alert dialog whose title and message come from string resource ids, with an OK
 * button.
 */
package ro.pellenex.pelleNex.Tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import ro.pellenex.pelleNex.R;

public class DialogHelper {

    public static void showMessageDialog(int message, int title, Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(title));
        builder.setMessage(context.getString(message));
        // The OK button only dismisses the dialog; callers get no callback.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
