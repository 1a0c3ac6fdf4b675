// Stand-in for achartengine (not served): a pie, one wedge per category sized by its share of the
// total, coloured by the renderer at the same index.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

import java.text.DecimalFormat;

public class PieChart extends AbstractChart {
    private final CategorySeries series;
    private final DefaultRenderer renderer;

    public PieChart(CategorySeries series, DefaultRenderer renderer) {
        this.series = series;
        this.renderer = renderer;
    }

    /**
     * Labels sit inside the wedges and no title or legend is drawn; achartengine puts labels
     * outside the pie and can draw a legend.
     */
    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        if (renderer.isApplyBackgroundColor()) {
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
        int[] margins = renderer.getMargins();
        float left = x + margins[1], top = y + margins[0];
        float right = x + width - margins[3], bottom = y + height - margins[2];
        float radius = Math.min(right - left, bottom - top) * 0.45f;
        float cx = (left + right) / 2, cy = (top + bottom) / 2;
        double total = 0;
        for (int i = 0; i < series.getItemCount(); i++)
            total += series.getValue(i);
        if (total <= 0 || renderer.getSeriesRendererCount() == 0)
            return;
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        DecimalFormat valueFormat = new DecimalFormat("0.##");
        float angle = renderer.getStartAngle();
        for (int i = 0; i < series.getItemCount(); i++) {
            float sweep = (float) (series.getValue(i) / total * 360);
            paint.setColor(renderer.getSeriesRendererAt(i % renderer.getSeriesRendererCount()).getColor());
            canvas.drawArc(oval, angle, sweep, true, paint);
            String text = renderer.isShowLabels() ? series.getCategory(i) : "";
            if (renderer.isDisplayValues())
                text = (text + " " + valueFormat.format(series.getValue(i))).trim();
            if (text.length() > 0) {
                double middle = Math.toRadians(angle + sweep / 2);
                paint.setColor(renderer.getLabelsColor());
                canvas.drawText(text, cx + (float) Math.cos(middle) * radius * 0.65f, cy + (float) Math.sin(middle) * radius * 0.65f, paint);
            }
            angle += sweep;
        }
    }
}
