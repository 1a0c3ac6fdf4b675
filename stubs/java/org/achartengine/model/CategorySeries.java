// Stand-in for achartengine (not served): named values, one pie wedge each.
package org.achartengine.model;

import java.util.ArrayList;

public class CategorySeries {
    private final ArrayList<String> categories = new ArrayList<>();
    private final ArrayList<Double> values = new ArrayList<>();

    /**
     * The title is dropped in this stub, unlike achartengine, which keeps it for getTitle().
     */
    public CategorySeries(String title) {
    }

    public synchronized void add(String category, double value) {
        categories.add(category);
        values.add(value);
    }

    public synchronized int getItemCount() {
        return values.size();
    }

    public synchronized String getCategory(int index) {
        return categories.get(index);
    }

    public synchronized double getValue(int index) {
        return values.get(index);
    }
}
