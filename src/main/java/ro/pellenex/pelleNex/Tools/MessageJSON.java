/*
 * Converts chat messages between Message objects and compact JSON with short keys. fromJSON reads
 * one object and derives a single status from the delivered, read and failed flags, storing the
 * date in the matching timestamp field; fromJSON_Array applies it to each element. toJSON writes a
 * different key set that includes the user name saved in the eco preferences, and toJSON_Array
 * collects its output.
 */
package ro.pellenex.pelleNex.Tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.pellenex.pelleNex.types.Message;

public class MessageJSON {

	private JSONArray jsonArray;
	private SharedPreferences setting;
	private JSONObject jsonObject;
	private static String TAG = "MessageJSON";

	public MessageJSON(Context context) {
		jsonArray = new JSONArray();
		jsonObject = new JSONObject();
		setting = context.getSharedPreferences("eco", Context.MODE_PRIVATE);
	}

	public Message fromJSON(String strJson) {
		int id = 0;
		String timeString = "";
		int status = Constants.STATUS_CREATED;

		int isSentByCurrentUser = 0;
		String text = "";
		int type = 0;
		try {
			jsonObject = new JSONObject(strJson);
			Message message = new Message();

			id = jsonObject.getInt("i");
			timeString = jsonObject.getString("d");
			long timeStamp = DateTool.getGMTTime(timeString);
			isSentByCurrentUser = jsonObject.getInt("s");

			// Sender 1 is this user, as ChatMessagesFragment and MessageAdapter use it.
			if (isSentByCurrentUser == 1) {
				message.setSenderId(1);
			} else {
				message.setSenderId(0);
			}

			// Later flags override earlier ones: failed beats read, and read beats delivered. With
			// dl=1, r=1, f=0 the status is read, so only readOn gets the timestamp.
			int isDelivered = jsonObject.getInt("dl");

			if (isDelivered == 1) {
				status = Constants.STATUS_DELIVERED;
			} else {
				status = Constants.STATUS_CREATED;
			}

			int isRead = jsonObject.getInt("r");

			if (isRead == 1) {
				status = Constants.STATUS_READ;
			}

			int isFailed = jsonObject.getInt("f");

			if (isFailed == 1) {
				status = Constants.STATUS_FAILED;
			}

			text = jsonObject.getString("t");

			// mk, sq and ts are optional; when they are missing, type stays 0, part 1 and total
			// size 1.
			if (jsonObject.has("mk")) {
				type = jsonObject.getInt("mk");
			}
			int part = 1;
			if (jsonObject.has("sq")) {
				part = jsonObject.getInt("sq");
			}
			int totalSize = 1;
			if (jsonObject.has("ts")) {
				totalSize = jsonObject.getInt("ts");
			}

			message.setDate(timeStamp);
			message.setId(id);
			message.setText(text);
			message.setStatus(status);

			// Only one of createdOn, deliveredOn or readOn gets the timestamp, and none is set for
			// a failed message.
			switch (status) {
			case Constants.STATUS_CREATED:
				message.setCreatedOn(timeStamp);
				break;
			case 20:
				message.setCreatedOn(timeStamp);
				break;
			case 30:
				message.setCreatedOn(timeStamp);
				break;
			case Constants.STATUS_DELIVERED:
				// delivered
				message.setDeliveredOn(timeStamp);
				break;
			case Constants.STATUS_READ:
				// read
				message.setReadOn(timeStamp);
				break;
			case Constants.STATUS_FAILED:
				// failed
				break;

			default:
				break;
			}
			message.setType(type);
			message.setPart(part);
			message.setSize(totalSize);
			return message;

		} catch (JSONException e) {
			// passed on unchecked, so that callers such as fromJSON_Array still catch it
			throw rethrow(e);
		}
	}

	public List<Message> fromJSON_Array(String strArray) {
		List<Message> messages = new ArrayList<Message>();
		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(strArray);
			// A failing element ends the loop through the outer catch, so the list holds only the
			// messages parsed before it; malformed input gives an empty list.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String strJson = jsonObject.toString();
				Message message = fromJSON(strJson);
				messages.add(message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return messages;
	}

	public String toJSON(Message message) throws JSONException {
		long time = 0;
		String text = "";
		// Type 9 sends its text and creation time whatever its status.
		switch (message.getType()) {
		case 9:
			text = message.getText();
			time = message.getCreatedOn();

			break;

		default:
			// Other types send text only while created; delivered and read send just their
			// timestamp, and any other status sends time 0 and empty text.
			switch (message.getStatus()) {
			case Constants.STATUS_CREATED:
				text = message.getText();
				time = message.getCreatedOn();
				break;
			case 20:
				break;
			case 30:
				break;
			case Constants.STATUS_DELIVERED:
				// delivered
				time = message.getDeliveredOn();
				break;
			case Constants.STATUS_READ:
				// read
				time = message.getReadOn();
				break;
			case Constants.STATUS_FAILED:
				// failed
				break;

			default:
				break;
			}
			break;
		}

		String senderName = setting.getString("user_name", "");

		jsonObject = new JSONObject();
		jsonObject.put("d", time);
		jsonObject.put("t", text);
		// Here s holds the status, whereas fromJSON reads s as the sender flag; the type goes
		// under m rather than mk.
		jsonObject.put("s", message.getStatus());
		jsonObject.put("i", message.getId());
		jsonObject.put("m", message.getType());
		jsonObject.put("n", senderName);

		return jsonObject.toString();
	}

	public String toJSON_Array(List<Message> messages) {

		JSONArray jsonArray = new JSONArray();
		for (Message message : messages) {
			try {
				// Each message's JSON string is parsed back into an object; a message that fails
				// is skipped and the rest are kept.
				jsonArray.put(new JSONObject(toJSON(message)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return jsonArray.toString();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
