// Stand-in for achartengine (not served): XY chart settings. Each Y scale (axis) has its own range;
// a bound that is not set (NaN) follows the data. Panning and zooming set the X range.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.Arrays;

public class XYMultipleSeriesRenderer extends DefaultRenderer {
    private final double[] yMin, yMax;
    private final int[] yLabelsColor;
    private double xMin = Double.NaN, xMax = Double.NaN;
    private boolean panXEnabled = true, zoomXEnabled = true;
    private boolean showGridX, showGridY;
    private int gridColor = Color.argb(75, 200, 200, 200);
    private int xLabelsColor = Color.LTGRAY;
    private int marginsColor;
    private Paint.Align yLabelsAlign = Paint.Align.CENTER;

    public XYMultipleSeriesRenderer() {
        this(1);
    }

    public XYMultipleSeriesRenderer(int scaleNumber) {
        yMin = new double[scaleNumber];
        yMax = new double[scaleNumber];
        yLabelsColor = new int[scaleNumber];
        Arrays.fill(yMin, Double.NaN);
        Arrays.fill(yMax, Double.NaN);
        Arrays.fill(yLabelsColor, Color.LTGRAY);
    }

    public int getScalesCount() {
        return yMin.length;
    }

    public double getYAxisMin(int scale) {
        return yMin[scale];
    }

    public void setYAxisMin(double min) {
        setYAxisMin(min, 0);
    }

    public void setYAxisMin(double min, int scale) {
        yMin[scale] = min;
    }

    public double getYAxisMax(int scale) {
        return yMax[scale];
    }

    public void setYAxisMax(double max) {
        setYAxisMax(max, 0);
    }

    public void setYAxisMax(double max, int scale) {
        yMax[scale] = max;
    }

    public double getXAxisMin() {
        return xMin;
    }

    public void setXAxisMin(double min) {
        xMin = min;
    }

    public double getXAxisMax() {
        return xMax;
    }

    public void setXAxisMax(double max) {
        xMax = max;
    }

    public boolean isPanXEnabled() {
        return panXEnabled;
    }

    /** The Y axis is never panned or zoomed here. */
    public void setPanEnabled(boolean enabledX, boolean enabledY) {
        panXEnabled = enabledX;
    }

    public boolean isZoomXEnabled() {
        return zoomXEnabled;
    }

    /**
     * This stub drops enabledY, while achartengine keeps it and returns it from isZoomYEnabled().
     */
    public void setZoomEnabled(boolean enabledX, boolean enabledY) {
        zoomXEnabled = enabledX;
    }

    public void setShowGrid(boolean show) {
        showGridX = show;
        showGridY = show;
    }

    public boolean isShowGridX() {
        return showGridX;
    }

    public void setShowGridX(boolean show) {
        showGridX = show;
    }

    public boolean isShowGridY() {
        return showGridY;
    }

    public void setShowGridY(boolean show) {
        showGridY = show;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public int getXLabelsColor() {
        return xLabelsColor;
    }

    public void setXLabelsColor(int color) {
        xLabelsColor = color;
    }

    public int getYLabelsColor(int scale) {
        return yLabelsColor[scale];
    }

    public void setYLabelsColor(int scale, int color) {
        yLabelsColor[scale] = color;
    }

    public Paint.Align getYLabelsAlign() {
        return yLabelsAlign;
    }

    public void setYLabelsAlign(Paint.Align align) {
        yLabelsAlign = align;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }
}
