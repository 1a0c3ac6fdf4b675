/*
 * Lists the vehicles of an event with a checkbox each and keeps two stores in step with every tap:
 * the static EventCarFragment.selectedCars map, keyed by vehicle id, and the database through
 * EventVehicleDAO. When allCarSelected is true, every checkbox shows as checked whatever the map
 * holds. Unchecking one row in that mode rewrites the selection in three steps: all vehicles of
 * the event are deleted, the listener is told, and every other row is added back. Checking a row
 * adds it to both the map and the database.
 */
package ro.pellenex.pelleNex.Listadapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ro.pellenex.pelleNex.CustomFonts.MyTextView;
import ro.pellenex.pelleNex.Database.DAO.EventVehicleDAO;
import ro.pellenex.pelleNex.Database.Types.EventVehicle;
import ro.pellenex.pelleNex.Fragments.EventCarFragment;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.Interfaces.RemoveButtonClickListener;

public class EventCarAdapter extends RecyclerView.Adapter<EventCarAdapter.EventCarViewHolder> {

    private Context context;
    private EventVehicleDAO eventVehicleDAO;
    private ArrayList<EventVehicle> eventVehicles;
    /**
     * When true, every checkbox is drawn checked regardless of selectedCars.
     */
    private boolean allCarSelected = false;

    private RemoveButtonClickListener removeButtonClickListener;

    public EventCarAdapter(ArrayList<EventVehicle> eventVehicles, Context context,
						   RemoveButtonClickListener removeButtonClickListener){
        this.eventVehicles = eventVehicles;
        this.context = context;
        // The DAO comes from EventVehicleDAO.initializeInstance using the adapter's context.
        eventVehicleDAO = EventVehicleDAO.initializeInstance(context);
        this.removeButtonClickListener = removeButtonClickListener;
    }

    @Override
    public int getItemCount() {
        return eventVehicles.size();
    }

	public void setAllCarSelected(boolean allCarSelected) {
		this.allCarSelected = allCarSelected;
		// A full rebind is needed so every visible checkbox picks up the new mode.
		notifyDataSetChanged();
	}

    @Override
    public void onBindViewHolder(@NonNull EventCarViewHolder holder, int position) {
        if (position < eventVehicles.size()) {
            EventVehicle eventVehicle = eventVehicles.get(position);
            holder.carNameText.setText(eventVehicle.getVehicleLicensePlate());

            if (position % 2 == 1)
                holder.container.setBackgroundColor(Color.TRANSPARENT);
            else
                holder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.white_percent));

            if (allCarSelected) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(EventCarFragment.selectedCars.containsKey(eventVehicle.getVehicleId()));
            }

            // A click has already toggled the checkbox, so isChecked gives the new state.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean isChecked = holder.checkBox.isChecked();

                    if (!isChecked) {

                        // Example with three vehicles and row 1 unchecked: all event vehicles for
                        // the event id are deleted, the listener gets (0, 1), and rows 0 and 2 are
                        // put into selectedCars and added back to the database.
                        if (allCarSelected) {
							eventVehicleDAO.deleteAllEventVehicleByEventId(eventVehicle.getEventId());
                            removeButtonClickListener.onRemoveButtonClicked(0, position);
                            for (int i = 0; i < eventVehicles.size(); i++) {
                                if (i != position) {
                                    EventCarFragment.selectedCars.put(eventVehicles.get(i).getVehicleId(), 1);
                                    eventVehicleDAO.addEventVehicle(eventVehicles.get(i));
                                }
                            }
                        } else {
							// Only the key matters in selectedCars; the value stored is always 1
							// and is read only through containsKey.
							EventCarFragment.selectedCars.remove(eventVehicle.getVehicleId());
							eventVehicleDAO.deleteEventVehicle(eventVehicle);
						}
					}
					else {
						EventCarFragment.selectedCars.put(eventVehicle.getVehicleId(), 1);
						eventVehicleDAO.addEventVehicle(eventVehicle);
					}
                }
            });
        }
    }

    @NonNull
    @Override
    public EventCarViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching lets the row's layout parameters come
        // from the RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_event_car, parent, false);
        return new EventCarViewHolder(view);
    }

    /**
     * Looks up the name text, container and checkbox once per row view so binding does not search
     * the view tree again.
     */
    public class EventCarViewHolder extends RecyclerView.ViewHolder {
        public MyTextView carNameText;
        public RelativeLayout container;
        public CheckBox checkBox;

        public EventCarViewHolder (View view ) {
            super(view);
            carNameText = view.findViewById(R.id.car_text);
            container = view.findViewById(R.id.container);
            checkBox = view.findViewById(R.id.event_car_checkBox);
        }
    }
}
