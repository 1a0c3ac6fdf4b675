// Stand-in for achartengine (not served): how one line is drawn.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
    private float lineWidth = 1;

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    // Not kept: points are not marked here, only the line is drawn.
    public void setDisplayBoundingPoints(boolean display) {
    }

    public void setPointStyle(PointStyle style) {
    }

    public void setPointStrokeWidth(float width) {
    }
}
