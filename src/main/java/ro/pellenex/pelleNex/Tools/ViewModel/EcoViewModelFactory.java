/*
 * Maps a requested view model class to a new instance. Checks run in order, so asking for any
 * supertype of ChatViewModel, such as ViewModel itself, yields a ChatViewModel.
 */
package ro.pellenex.pelleNex.Tools.ViewModel;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Creates the app's view models (ChatViewModel, LiveMapViewModel).
 */
public class EcoViewModelFactory implements ViewModelProvider.Factory {

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        if (modelClass.isAssignableFrom(ChatViewModel.class))
            return (T) new ChatViewModel();
        if (modelClass.isAssignableFrom(LiveMapViewModel.class))
            return (T) new LiveMapViewModel();
        // Reached for every class that neither check matches.
        throw new IllegalArgumentException("Unknown ViewModel class " + modelClass.getName());
    }
}
