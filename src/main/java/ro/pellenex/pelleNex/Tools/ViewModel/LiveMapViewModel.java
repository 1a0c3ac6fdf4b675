package ro.pellenex.pelleNex.Tools.ViewModel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;

import ro.pellenex.pelleNex.types.Road;

/**
 * Holds the live roads of the selected cars; the live map posts them here and redraws from them.
 */
public class LiveMapViewModel extends ViewModel {
    public final MutableLiveData<ArrayList<Road>> observableRoads = new MutableLiveData<>();
}
