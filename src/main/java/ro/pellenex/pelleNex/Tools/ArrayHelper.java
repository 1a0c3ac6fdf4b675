/*
 * Converts lists of strings to and from JSON array text, saving them through one SharedPreferences
 * editor that is created in the constructor and reused by every save.
 */
package ro.pellenex.pelleNex.Tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ArrayHelper {
    private static final String TAG = "ArrayHelper";
    Context context;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    public ArrayHelper(Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;
        this.editor = preferences.edit();
    }

    /**
     * Parses the argument itself as JSON array text and adds each element as a string. If parsing
     * fails, the exception is logged and the list returned holds what was read before the failure,
     * which is empty when the text is not an array at all.
     */
    public ArrayList<String> getArray(String key) {

        ArrayList<String> arrayList = new ArrayList<>();
        EcoLog.d(TAG, "getArray" +key);
            try {
                JSONArray array = new JSONArray(key);
                for (int i = 0; i < array.length(); i++) {
                    arrayList.add(array.getString(i));
                }
            } catch (JSONException e) {
                EcoLog.e(TAG, e.toString());
            }
        return arrayList;
    }

    public void saveArray(String key, ArrayList<String> devcieNames) {
        JSONArray array= new JSONArray(devcieNames);
        // commit() writes synchronously and its boolean result is not checked, so the caller
        // cannot see whether the write failed.
        editor.remove(key);
        editor.putString(key,array.toString());
        editor.commit();
    }
}
