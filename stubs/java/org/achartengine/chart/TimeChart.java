// Stand-in for achartengine (not served): a line chart over time (x = epoch milliseconds). It draws
// each series as a plain line against its Y scale, with grid, axes and labels, and maps values to
// the pixels of its last drawing.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeChart extends AbstractChart {
    /**
     * Gives five labels per axis at fixed quarters; achartengine takes the label counts from the
     * renderer's setXLabels and setYLabels.
     */
    private static final int LABELS = 4;

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private String dateFormat = "HH:mm";
    private final Rect plot = new Rect();
    private double xMin, xMax;
    private double[] yMin = new double[0], yMax = new double[0];

    public TimeChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    public void setDateFormat(String format) {
        dateFormat = format;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return renderer;
    }

    /** Data ranges, each bound taken from the renderer where it is set. */
    private void calcRange() {
        int scales = Math.max(1, renderer.getScalesCount());
        double[] dataMin = new double[scales + 1], dataMax = new double[scales + 1];
        java.util.Arrays.fill(dataMin, Double.POSITIVE_INFINITY);
        java.util.Arrays.fill(dataMax, Double.NEGATIVE_INFINITY);
        // Index scales holds the X range.
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            int scale = scaleOf(series.getScaleNumber());
            for (int i = 0; i < series.getItemCount(); i++) {
                dataMin[scales] = Math.min(dataMin[scales], series.getX(i));
                dataMax[scales] = Math.max(dataMax[scales], series.getX(i));
                dataMin[scale] = Math.min(dataMin[scale], series.getY(i));
                dataMax[scale] = Math.max(dataMax[scale], series.getY(i));
            }
        }
        double[] x = range(renderer.getXAxisMin(), renderer.getXAxisMax(), dataMin[scales], dataMax[scales]);
        xMin = x[0];
        xMax = x[1];
        yMin = new double[scales];
        yMax = new double[scales];
        for (int s = 0; s < scales; s++) {
            boolean set = s < renderer.getScalesCount();
            double[] y = range(set ? renderer.getYAxisMin(s) : Double.NaN, set ? renderer.getYAxisMax(s) : Double.NaN, dataMin[s], dataMax[s]);
            yMin[s] = y[0];
            yMax[s] = y[1];
        }
    }

    private static double[] range(double min, double max, double dataMin, double dataMax) {
        if (Double.isNaN(min))
            min = Double.isInfinite(dataMin) ? 0 : dataMin;
        if (Double.isNaN(max))
            max = Double.isInfinite(dataMax) ? min + 1 : dataMax;
        if (max <= min)
            max = min + 1;
        return new double[]{min, max};
    }

    private int scaleOf(int scale) {
        return scale >= 0 && scale < renderer.getScalesCount() ? scale : 0;
    }

    /** Pixel position of {x, y} on the given Y scale, within the last drawing. */
    public double[] toScreenPoint(double[] realPoint, int scale) {
        if (yMin.length == 0)
            calcRange();
        scale = scaleOf(scale);
        return new double[]{
                plot.left + (realPoint[0] - xMin) * plot.width() / (xMax - xMin),
                plot.bottom - (realPoint[1] - yMin[scale]) * plot.height() / (yMax[scale] - yMin[scale])};
    }

    /** Moves the X range by a distance in pixels. */
    public void panX(float pixels) {
        // Panning and zooming here ignore the renderer's pan and zoom limits, which achartengine
        // enforces.
        if (plot.width() <= 0)
            return;
        double delta = pixels * (xMax - xMin) / plot.width();
        renderer.setXAxisMin(xMin + delta);
        renderer.setXAxisMax(xMax + delta);
        xMin += delta;
        xMax += delta;
    }

    /** Scales the X range about its centre; a factor under 1 zooms in. */
    public void zoomX(double factor) {
        double center = (xMin + xMax) / 2, half = (xMax - xMin) / 2 * factor;
        xMin = center - half;
        xMax = center + half;
        renderer.setXAxisMin(xMin);
        renderer.setXAxisMax(xMax);
    }

    /** Back to the whole data range. */
    public void zoomReset() {
        renderer.setXAxisMin(Double.NaN);
        renderer.setXAxisMax(Double.NaN);
        calcRange();
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        int[] margins = renderer.getMargins();
        plot.set(x + margins[1], y + margins[0], x + width - margins[3], y + height - margins[2]);
        calcRange();
        paint.setStyle(Paint.Style.FILL);
        if (renderer.isApplyBackgroundColor()) {
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
        if (Color.alpha(renderer.getMarginsColor()) > 0) {
            paint.setColor(renderer.getMarginsColor());
            canvas.drawRect(x, y, x + width, plot.top, paint);
            canvas.drawRect(x, plot.bottom, x + width, y + height, paint);
            canvas.drawRect(x, plot.top, plot.left, plot.bottom, paint);
            canvas.drawRect(plot.right, plot.top, x + width, plot.bottom, paint);
        }
        paint.setStrokeWidth(1);
        paint.setTextSize(renderer.getLabelsTextSize());
        // With a null format SimpleDateFormat throws NullPointerException; achartengine instead
        // picks a format from the visible time span.
        SimpleDateFormat timeFormat = new SimpleDateFormat(dateFormat);
        DecimalFormat valueFormat = new DecimalFormat("0.##");
        for (int i = 0; i <= LABELS; i++) {
            float gx = plot.left + i * plot.width() / (float) LABELS;
            float gy = plot.bottom - i * plot.height() / (float) LABELS;
            paint.setColor(renderer.getGridColor());
            if (renderer.isShowGridX())
                canvas.drawLine(gx, plot.top, gx, plot.bottom, paint);
            if (renderer.isShowGridY())
                canvas.drawLine(plot.left, gy, plot.right, gy, paint);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(renderer.getXLabelsColor());
            canvas.drawText(timeFormat.format(new Date((long) (xMin + i * (xMax - xMin) / LABELS))), gx, plot.bottom + paint.getTextSize(), paint);
            // Y labels come from scale 0 only; achartengine labels each scale.
            if (renderer.getScalesCount() > 0) {
                paint.setTextAlign(renderer.getYLabelsAlign());
                paint.setColor(renderer.getYLabelsColor(0));
                canvas.drawText(valueFormat.format(yMin[0] + i * (yMax[0] - yMin[0]) / LABELS), plot.left, gy, paint);
            }
        }
        if (renderer.isShowAxes()) {
            paint.setColor(renderer.getLabelsColor());
            canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
            canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
        }
        canvas.save();
        canvas.clipRect(plot);
        paint.setStyle(Paint.Style.STROKE);
        // Each series is a plain line: the point markers, title and legend that achartengine draws
        // are left out.
        for (int s = 0; s < dataset.getSeriesCount() && s < renderer.getSeriesRendererCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(s);
            Path path = new Path();
            for (int i = 0; i < series.getItemCount(); i++) {
                double[] point = toScreenPoint(new double[]{series.getX(i), series.getY(i)}, series.getScaleNumber());
                if (i == 0)
                    path.moveTo((float) point[0], (float) point[1]);
                else
                    path.lineTo((float) point[0], (float) point[1]);
            }
            paint.setColor(seriesRenderer.getColor());
            paint.setStrokeWidth(seriesRenderer.getLineWidth());
            canvas.drawPath(path, paint);
        }
        canvas.restore();
        paint.setStyle(Paint.Style.FILL);
    }
}
