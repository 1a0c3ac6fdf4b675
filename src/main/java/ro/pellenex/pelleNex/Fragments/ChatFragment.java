/*
 * Hosts the chat screen: one child container showing either the car list or one car's messages,
 * with back and reload buttons. It passes itself to both children as listener, so a tapped car
 * swaps in a new ChatMessagesFragment and onBackClick puts the same ChatCarListFragment back. A
 * nine-second CountDownTimer fills a progress bar and, each time it finishes, reloads whichever
 * screen currentScreen names, then starts again.
 */
package ro.pellenex.pelleNex.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ro.pellenex.pelleNex.Activity.MainActivity;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.Interfaces.ChatCarSelectInterface;
import ro.pellenex.pelleNex.Tools.Interfaces.ChatListener;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.types.Car;

public class ChatFragment extends Fragment implements View.OnClickListener, ChatCarSelectInterface, ChatListener {

    private ProgressBar reloadProgress;
    private CountDownTimer countDownTimer;
    private ImageView menuImage;
    private Preferences preferences;
    private Context activity;
    private ChatCarListFragment chatCarListFragment;
    private ChatMessagesFragment chatMessagesFragment;
    private final int CHAT_CAR_LIST = 12;
    private final int CHAT_MESSAGES = 13;
    /**
     * Decides what reload refreshes, so it must change together with every addFragment call.
     */
    private int currentScreen = CHAT_CAR_LIST;

    private void addFragment(Fragment fragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment, fragment);
        // Runs the replace at once, so the child is in place when the next line runs, and does not
        // throw if state was already saved.
        transaction.commitNowAllowingStateLoss();
    }

    private void reload() {
        switch (currentScreen) {
            case CHAT_CAR_LIST:
                chatCarListFragment.reloadList();
                break;
            case CHAT_MESSAGES:
                chatMessagesFragment.reload();
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        menuImage = getView().findViewById(R.id.icon_menu);
        preferences = new Preferences(activity);

        getView().findViewById(R.id.back_layout).setOnClickListener(this);
        getView().findViewById(R.id.reload_layout).setOnClickListener(this);
        reloadProgress = getView().findViewById(R.id.reload_progress);

        if (preferences.getServerSource().equals("https://customer.example"))
            menuImage.setColorFilter(ContextCompat.getColor(activity, R.color.romgaz));

        chatCarListFragment = ChatCarListFragment.newInstance(this);
        addFragment(chatCarListFragment);
        currentScreen = CHAT_CAR_LIST;

        // The bar's maximum equals the timer length in milliseconds, so it drains from 9000 to 0
        // as the countdown runs.
        reloadProgress.setMax(9 * 1000);
        countDownTimer = new CountDownTimer(9 * 1000, 1) {
            public void onTick(long millisUntilFinished) {
                reloadProgress.setProgress((int) millisUntilFinished);
            }

            public void onFinish() {
                reload();
                // Restarting from onFinish makes the reload repeat every nine seconds.
                countDownTimer.start();
            }
        };
        countDownTimer.start();
    }

    // The reloads run only while Chat is shown; onViewCreated starts a new timer.
    @Override
    public void onDestroyView() {
        countDownTimer.cancel();
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_layout:
                ((MainActivity) activity).menuClick(new View(activity));
                break;
            case R.id.reload_layout:
                reload();
                // On the list screen a manual reload leaves the countdown running; on the messages
                // screen it restarts it.
                if (currentScreen == CHAT_MESSAGES) {
                    countDownTimer.cancel();
                    countDownTimer.start();
                }
                break;
        }
    }

    @Override
    public void onCarSelected(Car car) {
        currentScreen = CHAT_MESSAGES;
        // A new messages fragment per car; the restart delays the first automatic reload by a full
        // nine seconds.
        chatMessagesFragment = ChatMessagesFragment.newInstance(car, this);
        addFragment(chatMessagesFragment);
        countDownTimer.cancel();
        countDownTimer.start();
    }

    @Override
    public void onBackClick() {
        currentScreen = CHAT_CAR_LIST;
        // Reuses the list fragment made in onViewCreated; its view is rebuilt, so it shows
        // MyApplication's cached rows and refreshes them.
        addFragment(chatCarListFragment);
        countDownTimer.cancel();
        countDownTimer.start();
    }
}
