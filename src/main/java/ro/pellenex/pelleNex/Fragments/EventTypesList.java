/*
 * Shows the event types in a vertical, divided list and hands the tapped item to the host
 * EventVehicleSettings activity through eventTypeClicked. The context saved in onAttach is used to
 * build the adapter and layout manager, and the fragment lifecycle runs onAttach before
 * onViewCreated.
 */
package ro.pellenex.pelleNex.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ro.pellenex.pelleNex.Activity.EventVehicleSettings;
import ro.pellenex.pelleNex.Listadapters.EventTypeAdapter;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.Interfaces.ListItemClickListener;

public class EventTypesList extends Fragment implements ListItemClickListener {
    private Context activity;
    private RecyclerView eventTypesList;
    private EventTypeAdapter eventTypeAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event_types_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        eventTypesList = getView().findViewById(R.id.recycler_view);

        // The adapter gets this fragment as its ListItemClickListener, which routes row taps to
        // onItemClicked.
        eventTypeAdapter = new EventTypeAdapter(activity, this);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
        eventTypesList.setLayoutManager(layoutManager);
        eventTypesList.setItemAnimator(new DefaultItemAnimator());
        eventTypesList.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        eventTypesList.setAdapter(eventTypeAdapter);
    }

    @Override
    public void onAttach(Context activity) {
        this.activity = activity;
        super.onAttach(activity);
    }


    /**
     * The cast requires the host activity to be EventVehicleSettings; any other host throws
     * ClassCastException on the first tap.
     */
    @Override
    public void onItemClicked(int position) {
        ((EventVehicleSettings) activity).eventTypeClicked(eventTypeAdapter.getItem(position));
    }
}
