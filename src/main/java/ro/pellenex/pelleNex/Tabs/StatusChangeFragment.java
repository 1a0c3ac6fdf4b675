/*
 * Keeps a locally stored list of vehicles whose status is tracked, shown in a ListView backed by
 * VehicleStatusDAO. A button opens CarSearchActivity to pick a car, and the result comes back
 * through onActivityResult, where it is stored as a new VehicleStatus. A long press removes an
 * entry. After each change refreshVEhicleStatusList reloads the whole list from the DAO.
 * onViewCreated has to find the views and the DAO before initLayout, which uses both.
 */
package ro.pellenex.pelleNex.Tabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ro.pellenex.pelleNex.Activity.CarSearchActivity;
import ro.pellenex.pelleNex.Database.DAO.VehicleStatusDAO;
import ro.pellenex.pelleNex.Database.Types.VehicleStatus;
import ro.pellenex.pelleNex.Listadapters.VehicleStatusAdapter;
import ro.pellenex.pelleNex.Listadapters.carListAdapter;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.types.Car;

public class StatusChangeFragment extends Fragment {

    /**
     * Request code sent with startActivityForResult; onActivityResult only handles results that
     * carry it.
     */
    private final static int GET_CAR = 451;
    private Context activity;
    private carListAdapter myAdapter;
    private ArrayList<Car> list;
    private ListView carlist;
    private ListView vehicleStatusList;
    private String TAG = "carList";
    private VehicleStatusDAO vehicleStatusDAO;
    private Button addButton;
    private LinearLayout vehicleListLayout;
    private LinearLayout buttonlayout;
    private ArrayList<VehicleStatus> vslist;
    private VehicleStatusAdapter vehicleStatusAdapter;

    private void initLayout() {
        list = new ArrayList<>();
        vslist = new ArrayList<>();

        myAdapter = new carListAdapter(list, activity);
        carlist.setAdapter(myAdapter);

        vehicleStatusAdapter = new VehicleStatusAdapter(vslist, activity);
        vehicleStatusList.setAdapter(vehicleStatusAdapter);



        // Fills the status list once at start-up, before any listener can change it.
        refreshVEhicleStatusList();

        vehicleStatusList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                VehicleStatus vs = vslist.get(position);
                // Deletion is by vehicle id, not by row. The list is then reread from the DAO
                // rather than edited in place, so it matches the stored rows.
                vehicleStatusDAO.deleteVehiclestatus(vs.getVehicleId());
                refreshVEhicleStatusList();
                return true;
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, CarSearchActivity.class);
                // Asks CarSearchActivity to return the picked car, which comes back as the
                // serializable "car" extra read in onActivityResult.
                intent.putExtra("return_car", true);
                startActivityForResult(intent, GET_CAR);
            }
        });


    }

    private void refreshVEhicleStatusList(){
        vslist.clear();
        vslist.addAll(vehicleStatusDAO.getAllVehicleStatus());
        vehicleStatusAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelled or failed picks store nothing; only RESULT_OK together with GET_CAR adds a
        // row.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == GET_CAR){
                Car returnedCar = (Car) intent.getSerializableExtra("car");
                // The new entry takes the server id, plate number, status and name from the
                // returned car, with 0 in the fourth field.
                vehicleStatusDAO.addVehicleStatus(new VehicleStatus(returnedCar.getServerId(), returnedCar.getNumber(), returnedCar.getStatus(), 0, returnedCar.getName()));
                refreshVEhicleStatusList();
            }
        }
    }

    @Override
    public void onAttach(Context activity) {
        this.activity = activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_status_change, container, false);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        carlist = getView().findViewById(R.id.carlist);
        vehicleStatusList = getView().findViewById(R.id.vehiclestatuslist);

        vehicleStatusDAO = VehicleStatusDAO.initializeInstance(activity);

        addButton = getView().findViewById(R.id.addbutton);
        vehicleListLayout = getView().findViewById(R.id.vehiclelistlayout);
        buttonlayout = getView().findViewById(R.id.buttonlayout);

        // Runs last because it uses carlist, vehicleStatusList, addButton and vehicleStatusDAO,
        // all of which are assigned above.
        initLayout();
    }


}
