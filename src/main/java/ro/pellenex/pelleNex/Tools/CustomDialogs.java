/*
 * Shows a help dialog that lists icon and text pairs. The two public builders fill an array of
 * rows, each holding a drawable resource id at index 0 and a string resource id at index 1. They
 * pass the array to Dialog, which inflates the list layout, gives it a HelpDialogAdapter over
 * those rows and shows it with an OK button that dismisses it.
 */
package ro.pellenex.pelleNex.Tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ro.pellenex.pelleNex.Listadapters.HelpDialogAdapter;
import ro.pellenex.pelleNex.R;

public class CustomDialogs {

    /**
     * The title is always the help string, whatever rows are passed. The layout is inflated with
     * no parent, so the layout parameters on its root view are not applied.
     */
    public  static void Dialog(Context context,  final int[][] listelements){
        AlertDialog.Builder dialogBuilder= new AlertDialog.Builder(context);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.dialog_list, null);
        dialogBuilder.setView(v);

        TextView textView = v.findViewById(R.id.title);
        textView.setText(context.getString(R.string.help));
        ListView lv = v.findViewById(R.id.list);
        HelpDialogAdapter helpDialogAdapter = new HelpDialogAdapter(listelements, context);
       lv.setAdapter(helpDialogAdapter);
         dialogBuilder
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            AlertDialog alert = dialogBuilder.create();
            alert.show();
    }
    public static void helpDialog(Context context){
        // Eight rows for the summary icons. The size in new int[8][2] must match the indices
        // filled, or any unfilled row stays 0, which is not a valid resource id.
        int items[][] =new int[8][2];

        items[0][0]=R.drawable.sum;
        items[0][1]=R.string.sum;

        items[1][0]=R.drawable.distance;
        items[1][1]=R.string.distance;

        items[2][0]=R.drawable.live_ignition;
        items[2][1]=R.string.duration;

        items[3][0]=R.drawable.stop;
        items[3][1]=R.string.stop_duration;

        items[4][0]=R.drawable.live_date;
        items[4][1]=R.string.idle_time;

        items[5][0]=R.drawable.fuelconsumption;
        items[5][1]=R.string.fuelconsumption;

        items[6][0]=R.drawable.conkm;
        items[6][1]=R.string.avg_fuel_consumption;

        items[7][0]=R.drawable.live_fuel;
        items[7][1]=R.string.refuels;

        Dialog(context,items);
    }
    public static void statusHelpDialog(Context context){
        // Five rows, one per vehicle status icon, each paired with its label string; the same size
        // rule as in helpDialog applies.
        int items[][] =new int[5][2];

        items[0][0]=R.drawable.status_moving;
        items[0][1]=R.string.moving;

        items[1][0]=R.drawable.status_stationary;
        items[1][1]=R.string.stationary;

        items[2][0]=R.drawable.status_stopped;
        items[2][1]=R.string.stopped;

       items[3][0]=R.drawable.status_notconnected;
        items[3][1]=R.string.notconnected;

        items[4][0]=R.drawable.status_warning;
        items[4][1]=R.string.batteryoff;

        Dialog(context,items);
    }
}
