/*
 * Shows the chat for one car: a header with the car's status, name, Bluetooth state, message
 * counters and last-message time, and a grouped, expandable message list. newInstance stores the
 * car and a listener, and onAttach keeps the context. onViewCreated binds the views, gets the
 * ChatViewModel and observes its message and car data, builds the adapter over two lists that the
 * message observer refills in place, and then pushes the car into the view model and asks it for
 * messages. Text sent from the keyboard or the send button goes through prepareMessage to the view
 * model, and reload asks again for messages and car status.
 */
package ro.pellenex.pelleNex.Fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import java.util.ArrayList;
import java.util.List;

import ro.pellenex.pelleNex.CustomFonts.MyTextView;
import ro.pellenex.pelleNex.Listadapters.MessageAdapter;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.ConnectionDetector;
import ro.pellenex.pelleNex.Tools.Constants;
import ro.pellenex.pelleNex.Tools.DateUtils;
import ro.pellenex.pelleNex.Tools.Interfaces.ChatListener;
import ro.pellenex.pelleNex.Tools.ViewModel.ChatViewModel;
import ro.pellenex.pelleNex.Tools.ViewModel.EcoViewModelFactory;
import ro.pellenex.pelleNex.types.Car;
import ro.pellenex.pelleNex.types.Group;
import ro.pellenex.pelleNex.types.Message;

public class ChatMessagesFragment extends Fragment implements View.OnClickListener {

    /**
     * Context saved in onAttach; hideKeyboard and the adapter cast it to Activity, so the host
     * must be an Activity.
     */
    private Context con;
    private TextView number, name;
    private MyTextView unreadMessages, undeliveredMessages, unconfirmedMessages;
    private MyTextView lastMessageTime;
    private ImageView status, connectionStatus;
    private EditText inputText;
    /**
     * Only used to show a warning when the text length reaches exactly 160; nothing in this class
     * stops longer input.
     */
    private static final int MAX_CHARS = 160;

    private ExpandableListView listView;
    private ChatViewModel viewModel;

    private MessageAdapter adapter;
    /**
     * The adapter keeps these two list objects, so the message observer clears and refills them
     * rather than replacing them.
     */
    private ArrayList<Message> messages;
    private ArrayList<Group> groups;

    /**
     * Set only by newInstance and held in plain fields, not in the fragment arguments.
     */
    private ChatListener listener;

    private Car selectedCar;

    /**
     * Acts only when the focused view is an EditText, and hides the keyboard through inputText's
     * window token.
     */
    private void hideKeyboard() {
        if (((Activity) con).getCurrentFocus() != null &&
                ((Activity) con).getCurrentFocus() instanceof EditText) {
            InputMethodManager imm = (InputMethodManager) con.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
        }
    }

    public static ChatMessagesFragment newInstance(Car selectedCar, ChatListener listener) {
        ChatMessagesFragment instance = new ChatMessagesFragment();
        instance.selectedCar = selectedCar;
        instance.listener = listener;
        return instance;
    }

    /**
     * Builds a Message with sender id 1, the car id as its type and time as its date. A created
     * message also records createdOn, while a read message gets the remote id and readOn. Any
     * other status sets neither. Callers here always pass remote id 0, car id 0 and
     * STATUS_CREATED.
     */
    private void prepareMessage(int remoteId, int carId, String command, int status, long time) {
        /* Crearea obiectului "Message" */
        Message message = new Message();
        message.setSenderId(1);
        message.setText(command);
        message.setStatus(status);
        message.setType(carId);
        message.setDate(time);
        switch (status) {
            case Constants.STATUS_CREATED:
                /* Salvam timpul de creare al mesajului */
                message.setCreatedOn(time);
                break;
            case Constants.STATUS_READ:
                /* Setam idul mesajului*/
                message.setId(remoteId);
                message.setReadOn(time);
        }
        viewModel.sendMessage(con, message);
    }

    /**
     * Posted so it runs after the list has laid out the new data. It expands the last group and
     * selects its last child. For example, 3 groups with 5 children in the last one give
     * setSelectedChild(2, 4, true). The child count comes from viewModel.liveGroups, not from the
     * adapter's copy.
     */
    private void scrollToBottom() {
        if (adapter.getGroupCount() > 0) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    if (!listView.isGroupExpanded(adapter.getGroupCount() - 1)) {
                        listView.expandGroup(adapter.getGroupCount() - 1);
                    }
                    listView.setSelectedChild(adapter.getGroupCount() - 1, viewModel.liveGroups.getValue().get(adapter.getGroupCount() - 1).getChildCount() - 1, true);
                }
            });
        }
    }

    /**
     * Saturation 0 turns the icon greyscale, and alpha 128 of 255 makes it half transparent.
     */
    private static void setLocked(ImageView img) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
        img.setColorFilter(colorFilter);
        img.setAlpha(128);   // 128 = 0.5
    }

    /**
     * The sign of the status chooses greyed or normal, and its absolute value chooses the icon.
     * For example, -2 gives a greyed moving icon, while 0 or any value above 4 gives the warning
     * icon.
     */
    private void setStatusImage(ImageView statusIcon, Car car){
        if(car.getStatus() < 0)
            setLocked(statusIcon);
        else
            setUnlocked(statusIcon);
        switch (Math.abs(car.getStatus())) {
            case 2:
                statusIcon.setImageResource(R.drawable.status_moving);
                break;
            case 1:
                statusIcon.setImageResource(R.drawable.status_stationary);
                break;
            case 4:
                statusIcon.setImageResource(R.drawable.status_stopped);
                break;
            case 3:
                statusIcon.setImageResource(R.drawable.status_notconnected);
                break;
            default:
                statusIcon.setImageResource(R.drawable.status_warning);
        }
    }

    /**
     * Reverses setLocked by removing the filter and restoring full opacity.
     */
    private static void setUnlocked(ImageView img) {
        img.setColorFilter(null);
        img.setAlpha(255);
    }

    private void updateSelectedCarInfoView() {
        // Reads the car from the view model rather than the selectedCar field, so it shows
        // whatever the view model last received.
        Car _selectedCar = viewModel.liveSelectedCar.getValue();
        setStatusImage(status, _selectedCar);
        number.setText(_selectedCar.getNumber());
        // An empty driver name falls back to the car's own name.
        name.setText(_selectedCar.getDriverName().equals("") ? _selectedCar.getName() : _selectedCar.getDriverName());
        // Only 1, 0 and -1 are handled; any other value leaves the previous icon and tint.
        switch (_selectedCar.getBtStatus()) {
            case 1:
                connectionStatus.setImageResource(R.drawable.ic_bluetooth);
                connectionStatus.setColorFilter(ContextCompat.getColor(con, R.color.light_blue));
                break;
            case 0:
                connectionStatus.setImageResource(R.drawable.ic_bluetooth);
                connectionStatus.setColorFilter(ContextCompat.getColor(con, R.color.colorAccent_));
                break;
            case -1:
                connectionStatus.setImageResource(R.drawable.ic_x);
                connectionStatus.setColorFilter(ContextCompat.getColor(con, R.color.light_text));
        }
        // Counts above 99 are shown as "99" (150 shows "99"). A count of zero hides the container
        // with INVISIBLE, so the layout keeps its space.
        unreadMessages.setText(_selectedCar.getUnreadMessages() > 99 ? "99" : _selectedCar.getUnreadMessages().toString());
        getView().findViewById(R.id.unread_messages_container).setVisibility(_selectedCar.getUnreadMessages() == 0 ? View.INVISIBLE : View.VISIBLE);
        undeliveredMessages.setText(_selectedCar.getUnDeliveredMessages() > 99 ? "99" : _selectedCar.getUnDeliveredMessages().toString());
        getView().findViewById(R.id.undelivered_messages_container).setVisibility(_selectedCar.getUnDeliveredMessages() == 0 ? View.INVISIBLE : View.VISIBLE);
        // Same 99 cap as above, with the comparison written the other way round.
        unconfirmedMessages.setText(_selectedCar.getCarUnreadMessages() <= 99 ? _selectedCar.getCarUnreadMessages().toString() : "99");
        getView().findViewById(R.id.unconfirmed_messages_container).setVisibility(_selectedCar.getCarUnreadMessages() == 0 ? View.INVISIBLE : View.VISIBLE);
        // Age -1 means no message and shows "-". Age 0 shows the time, 1 the weekday and 2 the
        // full date. Other values keep the old text.
        switch (_selectedCar.lastMessageAge()){
            case -1:
                lastMessageTime.setText("-");
                break;
            case 0:
                lastMessageTime.setText(DateUtils.dateToString(_selectedCar.getLastMessageTime(), "HH:mm"));
                break;
            case 1:
                lastMessageTime.setText(DateUtils.dateToString(_selectedCar.getLastMessageTime(), "EE"));
                break;
            case 2:
                lastMessageTime.setText(DateUtils.dateToString(_selectedCar.getLastMessageTime(), "yyyy.MM.dd"));
        }
    }

    @Override
    public void onAttach(@NonNull Context con) {
        super.onAttach(con);
        this.con = con;
    }

    @Override
    public void onClick(View v) {
        // Only the back button is wired to this listener, and it hands control back to the
        // listener.
        switch (v.getId()) {
            case R.id.back_button:
                listener.onBackClick();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_chat_messages, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //Initializam viewurile
        View v = getView();
        // Inside onViewCreated, getView() returns the same view that was passed in.
        if (v != null) {
            number = v.findViewById(R.id.number);
            status = v.findViewById(R.id.status);
            name = v.findViewById(R.id.name);
            connectionStatus = v.findViewById(R.id.bt_status);
            unreadMessages = v.findViewById(R.id.unread_messages_text);
            undeliveredMessages = v.findViewById(R.id.undelivered_messages_text);
            unconfirmedMessages = v.findViewById(R.id.unconfirmed_messages_text);
            lastMessageTime = v.findViewById(R.id.last_message_time_text);
            listView = v.findViewById(R.id.message_list);
            v.findViewById(R.id.back_button).setOnClickListener(this);
        }
        //Initializam ViewModel-ul si observam datele
        viewModel = ViewModelProviders.of(this, new EcoViewModelFactory()).get(ChatViewModel.class);
        viewModel.initValues();
        // Copies the new messages and the current liveGroups into the adapter's lists, refreshes
        // the list, expands the newest group and scrolls to its end.
        viewModel.liveMessages.observe(getViewLifecycleOwner(), new Observer<List<Message>>() {
            @Override
            public void onChanged(@Nullable List<Message> list) {
                messages.clear();
                messages.addAll(list);
                groups.clear();
                groups.addAll(viewModel.liveGroups.getValue());
                adapter.notifyDataSetChanged();
                if (adapter.getGroupCount() > 0) {
                    listView.expandGroup(adapter.getGroupCount() - 1);
                }
                scrollToBottom();
            }
        });
        // Ignores the passed value and rebuilds the header from liveSelectedCar.
        viewModel.liveSelectedCar.observe(getViewLifecycleOwner(), new Observer<Car>() {
            @Override
            public void onChanged(@Nullable Car _selectedCar) {
                updateSelectedCarInfoView();
            }
        });
        // These lists become the adapter's backing data, and the adapter also gets the view model.
        this.messages = new ArrayList<>();
        this.groups = new ArrayList<>();
        adapter = new MessageAdapter((Activity)con,this.groups, this.messages);
        adapter.setViewModel(viewModel);
        listView.setAdapter(adapter);
        //Preluam mesajele si populam lista
        viewModel.liveSelectedCar.setValue(selectedCar);
        viewModel.getMessages(con);
        inputText = getView().findViewById(R.id.input_text);
        /* Detectam butonul "ENTER" */
        inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (inputText.length() > 0) {
                        String text = inputText.getText().toString();
                        prepareMessage(0, 0, text, Constants.STATUS_CREATED, System.currentTimeMillis());
                        inputText.setText("");
                        hideKeyboard();
                    }
                }
                return false;
            }
        });
        ImageButton sendButton = getView().findViewById(R.id.send_button);
        /* Detectam cand este apasat butonul "trimite" */
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no connection, the text stays in the field and a toast explains why.
                if (ConnectionDetector.isConnectingToInternet(con)) {
                    if (inputText.length() > 0) {
                        prepareMessage(0, 0, inputText.getText().toString(), Constants.STATUS_CREATED, System.currentTimeMillis());
                        inputText.setText("");
                        hideKeyboard();
                    }
                } else {
                    Toast.makeText(con, getString(R.string.interneterror), Toast.LENGTH_LONG).show();
                }
            }
        });
        /* Gestionam modificarile şi caracterele disponibile/rămase */
        inputText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (s.length() == MAX_CHARS) {
                    Toast.makeText(con, getResources().getString(R.string.error_max_chars), Toast.LENGTH_LONG).show();
                } else if (s.length() == 0) {
                    sendButton.setImageResource(R.drawable.icon_more);
                } else {
                    sendButton.setImageResource(R.drawable.icon_send);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Meant for the owner to refresh the chat. It depends on viewModel, which is assigned only in
     * onViewCreated, so it must not be called before the view exists.
     */
    public void reload(){
        viewModel.getMessages(con);
        viewModel.updateCarStatus(con);
    }

}
