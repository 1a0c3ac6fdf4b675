// Stand-in for achartengine (not served): the series of an XY chart, in drawing order.
package org.achartengine.model;

import java.util.ArrayList;

public class XYMultipleSeriesDataset {
    private final ArrayList<XYSeries> series = new ArrayList<>();

    public synchronized void addSeries(XYSeries xySeries) {
        series.add(xySeries);
    }

    public synchronized int getSeriesCount() {
        return series.size();
    }

    public synchronized XYSeries getSeriesAt(int index) {
        return series.get(index);
    }
}
