/*
 * Shows and hides one shared SpinnerFragment overlay, found in a FragmentManager by the tag
 * "progress". The fields are static, so one spinner instance is reused across screens. show makes
 * a new instance when none exists, or when the cached one is added somewhere but is not found
 * under the tag in this manager. Every transaction uses commitAllowingStateLoss, so it can run
 * after state is saved.
 */
package ro.pellenex.pelleNex.Dialog;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.EcoLog;

public class ProgressDialog {
    private static String TAG = "progress";
    private static SpinnerFragment spinnerFragment;
    private static boolean isShowing = false;

    public static void hide(@NonNull FragmentManager fragmentManager) {
        // A destroyed manager cannot run transactions, so hide returns without acting.
        if (fragmentManager.isDestroyed()) {
            return;
        }

        if (spinnerFragment != null) {
            Fragment shown = fragmentManager.findFragmentByTag(TAG);
            // Removes the fragment found by tag in this manager if there is one, and otherwise the
            // cached instance. spinnerFragment itself is kept, so a later show can reuse it.
            fragmentManager.beginTransaction().remove(shown != null ? shown : spinnerFragment).commitAllowingStateLoss();
            return;
        }
    }

    public static void show(@NonNull FragmentManager fragmentManager) {
        if (spinnerFragment == null || (spinnerFragment.isAdded() && fragmentManager.findFragmentByTag(TAG) == null)) {
            spinnerFragment = new SpinnerFragment();
        }

        // The tag lookup stops a second spinner from being added when one is already present in
        // this manager.
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            fragmentManager.beginTransaction().add(R.id.fragment, spinnerFragment, TAG).commitAllowingStateLoss();
        }
    }

    public static void show(@NonNull FragmentManager fragmentManager, @NonNull int containerRes) {
        if (spinnerFragment == null || (spinnerFragment.isAdded() && fragmentManager.findFragmentByTag(TAG) == null)) {
            spinnerFragment = new SpinnerFragment();
        }

        if (isShowing) {
            hide(fragmentManager);
        }

        if (fragmentManager.isDestroyed()) {
            return;
        }

        try {
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                // containerRes lets the caller choose the container, unlike the one-argument show,
                // which always adds into R.id.fragment.
                fragmentManager.beginTransaction().add(containerRes, spinnerFragment, TAG).commitAllowingStateLoss();
            }
        } catch (IllegalStateException e) {
            EcoLog.e(TAG, e.getMessage());
        }
    }
}
