/*
 * Builds the list of event types once, in the constructor, from the types stored in Preferences.
 * Each type is named through Constants.getEventTypeName. Each row shows the type name, and a tap
 * passes only the row position to the ListItemClickListener. The listener can turn that position
 * back into an EventType through getItem.
 */
package ro.pellenex.pelleNex.Listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ro.pellenex.pelleNex.CustomFonts.MyTextView;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.Constants;
import ro.pellenex.pelleNex.Tools.Interfaces.ListItemClickListener;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.types.EventType;

public class EventTypeAdapter extends RecyclerView.Adapter<EventTypeAdapter.EventTypeViewHolder> {

    private Context context;
	private ArrayList<EventType> eventTypes;
	private ListItemClickListener listItemClickListener;

	public EventTypeAdapter(Context context, ListItemClickListener listItemClickListener){
        this.context = context;
		this.listItemClickListener = listItemClickListener;

		// The list is filled only here, so event types added to preferences later do not appear
		// until a new adapter is built.
		eventTypes = new ArrayList<>();
		Preferences preferences = new Preferences(context);
		// Order of rows follows the order returned by getAvailableEventTypes.
		for (int type : preferences.getAvailableEventTypes()) {
			eventTypes.add(new EventType(type, Constants.getEventTypeName(context, type)));
		}
    }

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to getItemCount() - 1.
	 */
	public EventType getItem(int index) {
		return eventTypes.get(index);
	}

    @Override
    public int getItemCount() {
        return eventTypes.size();
    }

    @Override
    public void onBindViewHolder(@NonNull EventTypeViewHolder holder, final int position) {
        final EventType eventType = eventTypes.get(position);
        holder.title.setText(eventType.getName());
		// The listener is set on every bind, so a recycled row reports the position it currently
		// shows.
		holder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listItemClickListener.onItemClicked(position);
			}
		});
    }

    @NonNull
    @Override
    public EventTypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_event_type, parent, false);
        return new EventTypeViewHolder(view);
    }

    /**
     * Caches the title and container views of one row.
     */
    class EventTypeViewHolder extends RecyclerView.ViewHolder {
        public MyTextView title;
        public RelativeLayout container;

        public EventTypeViewHolder (View view ) {
            super(view);
            title = view.findViewById(R.id.event_type_title);
			container = view.findViewById(R.id.container);
        }
    }
}
