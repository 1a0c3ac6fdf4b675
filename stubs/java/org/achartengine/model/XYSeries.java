// Stand-in for achartengine (not served): the (x, y) points of one line, kept sorted by x, and the
// Y scale (axis) they are plotted against.
package org.achartengine.model;

import java.util.ArrayList;

public class XYSeries {
    private final String title;
    private final int scaleNumber;
    private final ArrayList<Double> xs = new ArrayList<>();
    private final ArrayList<Double> ys = new ArrayList<>();

    public XYSeries(String title) {
        this(title, 0);
    }

    public XYSeries(String title, int scaleNumber) {
        this.title = title;
        this.scaleNumber = scaleNumber;
    }

    public synchronized void add(double x, double y) {
        int index = xs.size();
        while (index > 0 && xs.get(index - 1) > x)
            index--;
        xs.add(index, x);
        ys.add(index, y);
    }

    public String getTitle() {
        return title;
    }

    public int getScaleNumber() {
        return scaleNumber;
    }

    public synchronized int getItemCount() {
        return xs.size();
    }

    public synchronized double getX(int index) {
        return xs.get(index);
    }

    public synchronized double getY(int index) {
        return ys.get(index);
    }
}
