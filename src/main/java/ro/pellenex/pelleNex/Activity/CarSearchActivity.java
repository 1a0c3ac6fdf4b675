/*
 * Hosts a car list fragment and ends with a result. Depending on the return_car extra read at
 * creation, the caller either gets the chosen car back in the result intent or finds it stored as
 * the application-wide selection. A back press always ends with RESULT_CANCELED.
 */
package ro.pellenex.pelleNex.Activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tabs.carList;
import ro.pellenex.pelleNex.Tools.CustomActivity;
import ro.pellenex.pelleNex.types.Car;

public class CarSearchActivity extends CustomActivity {
    /**
     * Set from the return_car extra in onCreate. While false, the chosen car goes into
     * MyApplication instead of the result intent.
     */
    private boolean returnCar = false;

    /**
     * On success the car leaves by one of two routes, and on failure RESULT_CANCELED is set. The
     * finish() call below sits after the if/else rather than inside the else, so it runs in every
     * case.
     */
    public void finish(@NonNull boolean success, @NonNull Car car, @NonNull  int position) {
        if (success) {
            if (returnCar) {
                Intent intent = new Intent();
                intent.putExtra("car", car);
                setResult(RESULT_OK, intent);
            } else {
                MyApplication myApplication = (MyApplication) getApplicationContext();
                myApplication.setSelectedCardNumber(car.getNumber());
                myApplication.setSelectedCarId(car.getServerId());
                myApplication.setSelecteditem(position);
                myApplication.setSelectedCar(car);
                setResult(RESULT_OK);
            }
        }
        else
            setResult(RESULT_CANCELED);
            finish();
    }

    public void finish(boolean success) {
        if (success)
            setResult(RESULT_OK);
        else
            setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        finish(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_search);

        if (getIntent().hasExtra("return_car"))
        {
            returnCar = getIntent().getBooleanExtra("return_car", false);
        }

        Fragment fragment = carList.newInstance(15);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment, fragment);
        // The back stack entry does not decide what back does here, because onBackPressed is
        // overridden to finish with a cancel.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
}
