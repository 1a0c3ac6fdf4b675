/*
 * initValues has to run first, since it creates the LiveData fields. Every request also reads the
 * car from liveSelectedCar, which the screen must set beforehand. messages is the single working
 * list: getMessages replaces it, sendMessage appends to it and its task swaps in the stored copy,
 * and publish rebuilds the day groups from it each time. Each task gets the application context,
 * reads the base link from MyApplication per request, and changes model state only in
 * onPostExecute.
 */
package ro.pellenex.pelleNex.Tools.ViewModel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.Tools.Constants;
import ro.pellenex.pelleNex.Tools.DateTool;
import ro.pellenex.pelleNex.Tools.DateUtils;
import ro.pellenex.pelleNex.Tools.EcoLog;
import ro.pellenex.pelleNex.Tools.HttpRequests;
import ro.pellenex.pelleNex.Tools.MessageJSON;
import ro.pellenex.pelleNex.types.Car;
import ro.pellenex.pelleNex.types.Group;
import ro.pellenex.pelleNex.types.Message;

/**
 * The chat of the selected car: its messages (in server order, grouped by day into liveGroups,
 * each group's offset the index of its first message), and the car's header status. Server calls
 * run in AsyncTasks; results are set on the main thread, liveGroups before liveMessages, because
 * the messages observer reads the groups.
 */
public class ChatViewModel extends ViewModel {
    private static final String TAG = "ChatViewModel";

    /**
     * The three LiveData fields stay null until initValues runs.
     */
    public MutableLiveData<List<Message>> liveMessages;
    public MutableLiveData<List<Group>> liveGroups;
    public MutableLiveData<Car> liveSelectedCar;

    /**
     * liveMessages receives this list itself, not a copy, so in-place edits between publishes
     * reach observers only at the next setValue.
     */
    private ArrayList<Message> messages = new ArrayList<>();

    public void initValues() {
        // The list is reset as well, so reusing the model for another car starts empty.
        messages = new ArrayList<>();
        liveMessages = new MutableLiveData<>();
        liveGroups = new MutableLiveData<>();
        // liveGroups starts as an empty list rather than null, while liveMessages and
        // liveSelectedCar stay unset.
        liveGroups.setValue(new ArrayList<Group>());
        liveSelectedCar = new MutableLiveData<>();
    }

    private static String link(Context context) {
        return ((MyApplication) context.getApplicationContext()).link;
    }

    private String vehicleId() {
        // liveSelectedCar must already hold a car; with none set, getValue returns null and this
        // throws.
        return String.valueOf(liveSelectedCar.getValue().getServerId());
    }

    /**
     * Only consecutive messages are grouped: a new group starts whenever a day differs from the
     * last group's day. For example, days A, A, B, A give groups (A,2,0), (B,1,2) and (A,1,3).
     */
    private void publish() {
        ArrayList<Group> groups = new ArrayList<>();
        for (int i = 0; i < messages.size(); i++) {
            long day = messages.get(i).getGroupDay();
            Group last = groups.isEmpty() ? null : groups.get(groups.size() - 1);
            if (last != null && DateUtils.isSameDay(last.getDay(), day))
                last.incrementChildCount();
            else
                groups.add(new Group(day, 1, i));
        }
        liveGroups.setValue(groups);
        liveMessages.setValue(messages);
    }

    public void getMessages(Context context) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("vehicleId", vehicleId()));
        // Only the application context is handed to the task, so the calling screen is not held
        // while the request runs.
        new getMessagesTask(context.getApplicationContext()).execute(params);
    }

    /**
     * Shows the message at once (status 10) and replaces it with the server's stored copy, or
     * marks it failed (60) when the server does not take it.
     */
    public void sendMessage(Context context, Message message) {
        Context app = context.getApplicationContext();
        messages.add(message);
        publish();
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("vehicleId", vehicleId()));
        // If the message cannot be turned into JSON, the error is logged and the request still
        // goes out without a message parameter.
        try {
            params.add(new BasicNameValuePair("message", new MessageJSON(app).toJSON(message)));
        } catch (JSONException e) {
            EcoLog.e(TAG, e.toString());
        }
        // The task keeps this exact object so that its answer can find it again in messages.
        new sendMessageTask(app, message).execute(params);
    }

    public void readMessage(Context context, Message message) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("vehicleId", vehicleId()));
        params.add(new BasicNameValuePair("messageId", String.valueOf(message.getId())));
        new readMessageTask(context.getApplicationContext(), message).execute(params);
    }

    /**
     * Reloads the selected car's row of the chat car list (by plate, matched by id) for the header.
     */
    public void updateCarStatus(Context context) {
        List<NameValuePair> params = new ArrayList<>();
        // The plate is a search filter, so the answer may list several cars; carStatusParser keeps
        // only the one whose server id matches.
        params.add(new BasicNameValuePair("filter", liveSelectedCar.getValue().getNumber()));
        new carStatusTask(context.getApplicationContext()).execute(params);
    }

    private void carStatusParser(String response) throws JSONException {
        Car selected = liveSelectedCar.getValue();
        // An answer without a "data" array, or one that is not JSON, throws JSONException, which
        // carStatusTask logs, and the car is left as it was.
        JSONArray cararray = new JSONObject(response).getJSONArray("data");
        for (int i = 0; i < cararray.length(); i++) {
            JSONObject car = cararray.getJSONObject(i);
            if (car.getInt("I") != selected.getServerId())
                continue;
            // "S" is required, while the other fields are applied only when present, so missing
            // keys keep the car's old values; a null "DN" is skipped as well.
            selected.setStatus(car.getInt("S"));
            if (car.has("CS"))
                selected.setBtStatus(car.getInt("CS"));
            if (car.has("URC"))
                selected.setUnreadMessages(car.getInt("URC"));
            if (car.has("UCC"))
                selected.setCarUnreadMessages(car.getInt("UCC"));
            if (car.has("UDC"))
                selected.setUnDeliveredMessages(car.getInt("UDC"));
            if (car.has("DN") && !car.isNull("DN"))
                selected.setDriverName(car.getString("DN"));
            if (car.has("LM"))
                selected.setLastMessageTime(DateTool.getGMTTime(car.getString("LM")));
            // The same Car object is set again, and setValue still notifies observers of the
            // change.
            liveSelectedCar.setValue(selected);
            // Stops at the first matching id; with no match nothing is set and observers hear
            // nothing.
            return;
        }
    }

    /**
     * An inner class, so it can reach messages and publish; it holds the application context, not
     * a screen.
     */
    @SuppressLint("StaticFieldLeak")
    private class getMessagesTask extends AsyncTask<List<NameValuePair>, Void, String> {
        private final Context context;

        getMessagesTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(List<NameValuePair>... params) {
            // The link is read on each request, so a server changed through setServer applies from
            // the next call.
            return HttpRequests.getData(context, link(context) + "/Mobile/GetChatMessages?", params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // An error answer ("" or "exception") keeps the messages already shown.
            if (result == null || !result.trim().startsWith("["))
                return;
            // The parsed list replaces messages outright and is not merged with what is shown.
            messages = new ArrayList<>(new MessageJSON(context).fromJSON_Array(result));
            publish();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class sendMessageTask extends AsyncTask<List<NameValuePair>, Void, String> {
        private final Context context;
        private final Message message;

        sendMessageTask(Context context, Message message) {
            this.context = context;
            this.message = message;
        }

        @Override
        protected String doInBackground(List<NameValuePair>... params) {
            return HttpRequests.POST(context, link(context) + "/Mobile/SendChatMessage?", params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // indexOf relies on Message.equals. If the message is no longer in the list, the index
            // is -1 and the stored copy is not put in.
            int index = messages.indexOf(message);
            try {
                // Any answer that does not parse counts as a failed send; the original object
                // keeps its place and gets the failed status.
                Message stored = new MessageJSON(context).fromJSON(result);
                if (index >= 0)
                    messages.set(index, stored);
            } catch (Exception e) {
                EcoLog.e(TAG, "send failed: " + result);
                message.setStatus(Constants.STATUS_FAILED);
            }
            // Published in both cases, so the list shows either the stored copy or the failed
            // state.
            publish();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class readMessageTask extends AsyncTask<List<NameValuePair>, Void, String> {
        private final Context context;
        private final Message message;

        readMessageTask(Context context, Message message) {
            this.context = context;
            this.message = message;
        }

        @Override
        protected String doInBackground(List<NameValuePair>... params) {
            return HttpRequests.POST(context, link(context) + "/Mobile/ReadChatMessage?", params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Only a literal "true" answer marks the message read, with the device clock in
            // milliseconds as the read time.
            if (result != null && result.trim().equals("true")) {
                // This in-place change is not published, so message observers see it only at the
                // next publish.
                message.setStatus(Constants.STATUS_READ);
                message.setReadOn(System.currentTimeMillis());
                // The header is reloaded afterwards so the car's unread counters follow the read.
                updateCarStatus(context);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class carStatusTask extends AsyncTask<List<NameValuePair>, Void, String> {
        private final Context context;

        carStatusTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(List<NameValuePair>... params) {
            return HttpRequests.getData(context, link(context) + "/Mobile/GetVehiclesByFilterChat?", params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                carStatusParser(result);
            } catch (JSONException e) {
                EcoLog.e(TAG, e.toString());
            }
        }
    }
}
