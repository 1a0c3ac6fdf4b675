// Stand-in for achartengine (not served): chart-wide drawing settings and the series renderers,
// paired with the series (or pie categories) by index.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;

public class DefaultRenderer {
    private final ArrayList<SimpleSeriesRenderer> renderers = new ArrayList<>();
    private int backgroundColor = Color.BLACK;
    private boolean applyBackgroundColor;
    private boolean showLabels = true;
    private float labelsTextSize = 10;
    private int labelsColor = Color.LTGRAY;
    private int[] margins = new int[]{20, 30, 10, 20};
    private float startAngle;
    private boolean displayValues;
    private boolean showAxes = true;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    public void setShowLabels(boolean show) {
        showLabels = show;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public int getLabelsColor() {
        return labelsColor;
    }

    public void setLabelsColor(int color) {
        labelsColor = color;
    }

    /** top, left, bottom, right, in pixels. */
    public int[] getMargins() {
        return margins;
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public float getStartAngle() {
        return startAngle;
    }

    public void setStartAngle(float angle) {
        startAngle = angle;
    }

    public boolean isDisplayValues() {
        return displayValues;
    }

    public void setDisplayValues(boolean display) {
        displayValues = display;
    }

    public boolean isShowAxes() {
        return showAxes;
    }

    public void setShowAxes(boolean show) {
        showAxes = show;
    }

    // Not kept: this stand-in draws no legend, has no click selection and pans no pie.
    public void setPanEnabled(boolean enabled) {
    }

    /**
     * This stub ignores the flag, while achartengine keeps it and returns it from isInScroll().
     */
    public void setInScroll(boolean inScroll) {
    }

    public void setShowLegend(boolean show) {
    }

    public void setLegendTextSize(float size) {
    }

    public void setFitLegend(boolean fit) {
    }

    /**
     * This stub ignores the flag, while achartengine stores it and returns it from
     * isExternalZoomEnabled().
     */
    public void setExternalZoomEnabled(boolean enabled) {
    }

    public void setClickEnabled(boolean enabled) {
    }

    public void setSelectableBuffer(int buffer) {
    }
}
