/*
 * Drives the chat screen of a signed-in MainActivity against the test server and checks what it
 * shows against the server's own answers, which it fetches with HttpRequests in the app's session.
 * Helpers read plates, names and counter badges from the car list adapter's rows, flatten the
 * ExpandableListView's day groups into message rows, and look up stored messages by vehicle id.
 * Every helper reads through the shared main field, so openChat must run first in each test. Timed
 * reloads are fired by advancing Robolectric's main looper by hand.
 */
package ro.pellenex.pelleNex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ro.pellenex.pelleNex.Activity.MainActivity;
import ro.pellenex.pelleNex.Tools.HttpRequests;

/** J23: the chat car list, a car's messages (get, send, read, status header) and the 9-s reload. */
public class ChatTest extends ServerTest {

    /**
     * Set by openChat; search, open, days and message all read views through it.
     */
    private MainActivity main;

    private void openChat() {
        main = signIn("admin", "admin123");
        main.findViewById(R.id.menu_chat).performClick();
    }

    /**
     * Presses search after typing the filter, then waits until the latest dialog is no longer
     * showing, which the tests take as the end of loading, before returning the list.
     */
    private ListView search(String filter) {
        ((EditText) main.findViewById(R.id.searchtext)).setText(filter);
        main.findViewById(R.id.search).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return main.findViewById(R.id.carlist);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** A counter's text, or "" when its badge is hidden. */
    private static String badge(View v, int container, int id) {
        // Any visibility other than VISIBLE, hidden or gone, reads as "", so an empty result means
        // no badge is shown.
        return v.findViewById(container).getVisibility() == View.VISIBLE ? text(v, id) : "";
    }

    /**
     * Builds a fresh row from the adapter with no view to reuse, so it reflects the adapter's data
     * even for positions the ListView has not laid out.
     */
    private static View row(ListView cars, int i) {
        return cars.getAdapter().getView(i, null, cars);
    }

    /**
     * Walks every adapter position, not only laid-out children, so the result follows the
     * adapter's order and length.
     */
    private static List<String> plates(ListView cars) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < cars.getAdapter().getCount(); i++)
            out.add(text(row(cars, i), R.id.number));
        return out;
    }

    private void open(ListView cars, int i) {
        // Opening a car's chat loads asynchronously, so this waits for at least one message row; a
        // car with no messages never meets the condition.
        cars.performItemClick(row(cars, i), i, 0);
        waitFor(() -> messages().size() > 0);
    }

    /** The shown message rows, day group after day group. */
    private List<List<View>> days() {
        // Child views are built straight from the adapter for every group, so collapsed groups are
        // counted too.
        ExpandableListView list = main.findViewById(R.id.message_list);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        List<List<View>> out = new ArrayList<>();
        for (int g = 0; g < a.getGroupCount(); g++) {
            out.add(new ArrayList<>());
            for (int c = 0; c < a.getChildrenCount(g); c++)
                out.get(g).add(a.getChildView(g, c, false, null, list));
        }
        return out;
    }

    private List<View> messages() {
        List<View> out = new ArrayList<>();
        days().forEach(out::addAll);
        return out;
    }

    private View message(String text) {
        // The first row with this exact text wins; with no match, get() throws
        // NoSuchElementException.
        return messages().stream().filter(v -> text(v, R.id.message_text).equals(text)).findFirst().get();
    }

    private static int statusIcon(View message) {
        // Robolectric's shadow reports the resource id the drawable was made from, so tests
        // compare it with R.drawable constants.
        return shadowOf(((ImageView) message.findViewById(R.id.status_image)).getDrawable()).getCreatedFromResId();
    }

    private JSONArray stored(int vehicle) throws Exception {
        // Reads the vehicle's messages from the server directly, bypassing the UI, with the id
        // sent as text.
        return new JSONArray(HttpRequests.getData(app, app.link + "/Mobile/GetChatMessages?",
                Collections.singletonList(new BasicNameValuePair("vehicleId", "" + vehicle))));
    }

    /**
     * Returns the first message whose "t" equals the text, or null when none does, which makes a
     * following getInt fail.
     */
    private JSONObject stored(int vehicle, String text) throws Exception {
        JSONArray all = stored(vehicle);
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getString("t").equals(text))
                return all.getJSONObject(i);
        return null;
    }

    private static void nineSecondsPass() {
        // Moves the main looper's clock nine seconds ahead and runs what falls due, which fires
        // the screen's reload timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
    }

    @Test
    public void adminFindsChatCarsThenReadsAndSendsMessages() throws Exception {
        openChat();
        ListView cars = search("CJ");
        // Car 2 has no chat; newest last message first (data: Truck 1 5 min, Car 1 10 min, Truck 2 25 h ago).
        assertEquals(Arrays.asList("CJ-10-TRK", "CJ-01-ABC", "CJ-11-TRK"), plates(cars));
        // Row indexes follow the order asserted just above: 0 is Truck 1, 1 is Car 1, 2 is Truck
        // 2.
        View car1 = row(cars, 1), truck2 = row(cars, 2);
        assertEquals("1", badge(row(cars, 0), R.id.unread_messages_container, R.id.unread_messages_text));
        assertEquals("1", badge(car1, R.id.unread_messages_container, R.id.unread_messages_text));
        assertEquals("Ion Pop", text(car1, R.id.name));
        assertEquals("Truck 2", text(truck2, R.id.name));
        assertEquals("", badge(truck2, R.id.unread_messages_container, R.id.unread_messages_text));
        // Truck 2 has no unread badge but shows one unconfirmed and one undelivered message.
        assertEquals("1", badge(truck2, R.id.unconfirmed_messages_container, R.id.unconfirmed_messages_text));
        assertEquals("1", badge(truck2, R.id.undelivered_messages_container, R.id.undelivered_messages_text));

        open(cars, 1);
        // The root view covers the whole window, so the chat header's plate and badge are found
        // there.
        View header = main.findViewById(R.id.message_list).getRootView();
        assertEquals("CJ-01-ABC", text(header, R.id.number));
        assertEquals("1", badge(header, R.id.unread_messages_container, R.id.unread_messages_text));
        // The server's messages, grouped by their local day.
        JSONArray stored = stored(101);
        List<List<String>> expected = new ArrayList<>(), shown = new ArrayList<>();
        // Holds the previous message's day; a new group starts only when the day changes, so
        // messages on day A, A, B give [[m1, m2], [m3]], and server order must match the shown
        // order.
        LocalDate last = null;
        for (int i = 0; i < stored.length(); i++) {
            JSONObject m = stored.getJSONObject(i);
            // "d" is read as a UTC time and moved to the device zone before taking the date, so
            // 23:30 UTC counts as the next day in a zone two hours ahead.
            LocalDate day = LocalDateTime.parse(m.getString("d")).atOffset(ZoneOffset.UTC)
                    .atZoneSameInstant(ZoneId.systemDefault()).toLocalDate();
            if (!day.equals(last))
                expected.add(new ArrayList<>());
            expected.get(expected.size() - 1).add(m.getString("t"));
            last = day;
        }
        for (List<View> day : days()) {
            shown.add(new ArrayList<>());
            day.forEach(v -> shown.get(shown.size() - 1).add(text(v, R.id.message_text)));
        }
        assertEquals(expected, shown);
        // The outgoing message shows the out_images block and the incoming one the in_images
        // block.
        assertEquals(View.VISIBLE, message("Please pick up the parcel at Warehouse East.").findViewById(R.id.out_images).getVisibility());
        assertEquals(View.VISIBLE, message("On my way.").findViewById(R.id.in_images).getVisibility());

        // Tapping the incoming message marks it read: the header's unread badge hides and the
        // server then stores "r" as 1.
        message("On my way.").findViewById(R.id.message_container).performClick();
        waitFor(() -> badge(header, R.id.unread_messages_container, R.id.unread_messages_text).isEmpty());
        assertEquals(1, stored(101, "On my way.").getInt("r"));

        ((EditText) main.findViewById(R.id.input_text)).setText("The parcel is ready.");
        // The new row ends with the delivered icon, and the server's copy has "s" set to 1.
        main.findViewById(R.id.send_button).performClick();
        waitFor(() -> Objects.equals(R.drawable.icon_delivered, statusIcon(message("The parcel is ready."))));
        assertEquals(1, stored(101, "The parcel is ready.").getInt("s"));

        // Back in the list, Car 1 moves to the top because its newest message is now the newest;
        // its unread badge is gone and one unconfirmed message shows.
        main.findViewById(R.id.back_button).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        cars = main.findViewById(R.id.carlist);
        assertEquals("CJ-01-ABC", plates(cars).get(0));
        assertEquals("", badge(row(cars, 0), R.id.unread_messages_container, R.id.unread_messages_text));
        assertEquals("1", badge(row(cars, 0), R.id.unconfirmed_messages_container, R.id.unconfirmed_messages_text));
    }

    @Test
    public void unmatchedSearchAndEmptyTextAreCaughtRefusedSendFails() throws Exception {
        openChat();
        // An admin without a saved filter gets no list, only the hint to search.
        assertEquals(app.getString(R.string.nodata_admin), text(main.getWindow().getDecorView(), R.id.nodata_text));
        // A filter with no match shows the nodata view with the plain nodata text rather than the
        // admin hint.
        search("XYZ");
        assertEquals(View.VISIBLE, main.findViewById(R.id.nodata).getVisibility());
        assertEquals(app.getString(R.string.nodata), text(main.getWindow().getDecorView(), R.id.nodata_text));
        ListView cars = search("TRK");
        assertEquals(Arrays.asList("CJ-10-TRK", "CJ-11-TRK"), plates(cars));

        // Index 1 of the TRK list is CJ-11-TRK, whose messages are read back below as vehicle 202.
        open(cars, 1);
        // Row count before the attempts; neither the editor's send action nor the button adds a
        // row while the input is empty.
        int shown = messages().size();
        EditText input = main.findViewById(R.id.input_text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        main.findViewById(R.id.send_button).performClick();
        assertEquals(shown, messages().size());
        // the server refuses a blank message
        input.setText(" ");
        // The blank text still gets a row at index shown, which ends with the failed icon, while
        // the server's count for the vehicle stays at the earlier number.
        main.findViewById(R.id.send_button).performClick();
        waitFor(() -> Objects.equals(R.drawable.icon_failed, statusIcon(messages().get(shown))));
        assertEquals(shown, stored(202).length());
    }

    @Test
    public void timerReloadsTheVisibleScreen() throws Exception {
        openChat();
        // Opens index 0 of the TRK list, CJ-10-TRK, which is vehicle 201 posted to below.
        open(search("TRK"), 0);
        // Another device of the user sends to Truck 1; the open chat shows it at the next reload.
        HttpRequests.POST(app, app.link + "/Mobile/SendChatMessage?", Arrays.asList(new BasicNameValuePair("vehicleId", "201"),
                new BasicNameValuePair("message", "{\"t\":\"Gate code 4411.\"}")));
        nineSecondsPass();
        waitFor(() -> messages().stream().anyMatch(v -> text(v, R.id.message_text).equals("Gate code 4411.")));

        // Back in Chat after another screen, the list is shown and reloads with the search box's text.
        main.findViewById(R.id.menu_vehicles).performClick();
        // Runs queued main-looper work so the screen switch completes before Chat is chosen again.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.menu_chat).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("CJ-10-TRK", "CJ-11-TRK"), plates(main.findViewById(R.id.carlist)));
        ((EditText) main.findViewById(R.id.searchtext)).setText("CJ-11");
        nineSecondsPass();
        waitFor(() -> plates(main.findViewById(R.id.carlist)).equals(Collections.singletonList("CJ-11-TRK")));
    }
}
