// Stand-in for achartengine (not served): how one line is drawn.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
    private float lineWidth = 1;
    private boolean displayBoundingPoints = true;
    private PointStyle pointStyle = PointStyle.POINT;
    private float pointStrokeWidth = 1;

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setDisplayBoundingPoints(boolean display) {
        displayBoundingPoints = display;
    }

    public void setPointStyle(PointStyle style) {
        pointStyle = style;
    }

    public void setPointStrokeWidth(float width) {
        pointStrokeWidth = width;
    }
}
