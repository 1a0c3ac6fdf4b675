/*
 * Builds a loading overlay in code: a full-size background layout with a progress bar centered in
 * it. Sizes and background are set only when the container is a FrameLayout. In any other
 * container an empty, unstyled LinearLayout is returned, without the spinner.
 */
package ro.pellenex.pelleNex.Dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ro.pellenex.pelleNex.R;

public class SpinnerFragment extends Fragment {
    private static final String TAG = "SpinnerFragment";

    /**
     * These sizes are raw pixels passed straight to LayoutParams, so they are not scaled for
     * screen density.
     */
    private static final int SPINNER_WIDTH = 150;
    private static final int SPINNER_HEIGHT = 150;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // container.getContext() needs a non-null container, so this fragment must be added into a
        // view container, not added without a view.
        final ProgressBar spinner = new ProgressBar(container.getContext());
        final LinearLayout backGround = new LinearLayout(container.getContext());

        if (container instanceof FrameLayout) {
            FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(SPINNER_WIDTH, SPINNER_HEIGHT, Gravity.CENTER);
            spinner.setLayoutParams(lps);

            FrameLayout.LayoutParams bs = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            backGround.setLayoutParams(bs);
            backGround.setBackgroundColor(ContextCompat.getColor(container.getContext(), R.color.transparent));
            backGround.addView(spinner);
            backGround.setGravity(Gravity.CENTER);
        }

        return backGround;
    }
}
