/*
 * Sends Firebase Analytics events whose parameters always include the fully qualified runtime
 * class of the object passed as caller. One overload fills fixed item type and item name
 * parameters, and the other copies any number of key/value pairs. Both then pick the Firebase
 * event name from the Event value with a switch. Nothing is kept between calls: each call fetches
 * the FirebaseAnalytics instance and builds a fresh Bundle.
 */
package ro.pellenex.pelleNex.Tools;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsHelper {

    /**
     * Each Type constant becomes a readable label stored under "item_type" by the first LogEvent
     * overload.
     */
    public static enum Type{
        TAB,
        MENU,
        BUTTON,
        EDITTEXT,

    }

    public static enum Event{
        CLICK,
        SELECT,
        TOUCH,
        LOGIN
    }

    private static final String ITEM_TOUCH = "item_click";
    private static final String ITEM_NAME = "item_name";
    private static final String ITEM_TYPE = "item_type";
    private static final String ITEM_CLICK = "item_click";
    private static final String ITEM_SELECT = "item_select";

    private static final String USER_LOGIN = "user_login";
    private static final String CLASS_NAME = "class_name";

    public static void LogEvent(Context context,Object classCaller, Event event, Type type, String item_name){
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        String Itemtype ="";
        // Every Type constant has a case, so Itemtype stays "" only if a constant is added without
        // one; a null type throws NullPointerException at the switch.
        switch(type){
            case TAB:
                 Itemtype = "Tab";
                break;
            case MENU:
                Itemtype = "Menu";
                break;
            case BUTTON:
                Itemtype = "Button";
                break;
            case EDITTEXT:
                Itemtype = "EditText";
                break;
        }
        Bundle bundle = new Bundle();
        // getClass() is called on the caller, so a null caller throws before anything is logged.
        bundle.putString(CLASS_NAME,classCaller.getClass().getName());
        bundle.putString(ITEM_TYPE, Itemtype);
        bundle.putString(ITEM_NAME, item_name);
        switch (event){
            case LOGIN:
                mFirebaseAnalytics.logEvent(USER_LOGIN,bundle);
                break;
            case CLICK:
                mFirebaseAnalytics.logEvent(ITEM_CLICK,bundle);
                break;
            case SELECT:
                mFirebaseAnalytics.logEvent(ITEM_SELECT,bundle);
                break;
            case TOUCH:
                mFirebaseAnalytics.logEvent(ITEM_TOUCH,bundle);
                break;
        }


    }
    public static void LogEvent(Context context, Object classcaller, Event event, Pair<String, String>... pairs){
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString(CLASS_NAME,classcaller.getClass().getName());
        // Pairs are copied in order, so a later pair with the same key replaces an earlier one,
        // and a pair keyed "class_name" replaces the caller class. With no pairs, the bundle holds
        // only the class name.
        for (Pair<String,String> pair: pairs) {
                bundle.putString(pair.first,pair.second);
        }
        // A LOGIN event is logged as "user_login", as in the other overload.
        switch (event){
            case LOGIN:
                mFirebaseAnalytics.logEvent(USER_LOGIN,bundle);
                break;
            case TOUCH:
                mFirebaseAnalytics.logEvent(ITEM_TOUCH,bundle);
                break;
            case CLICK:
                mFirebaseAnalytics.logEvent(ITEM_CLICK,bundle);
                break;
            case SELECT:
                mFirebaseAnalytics.logEvent(ITEM_SELECT,bundle);
                break;
        }
    }

}
