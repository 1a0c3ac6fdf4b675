// Stand-in for achartengine (not served): the View that draws a chart. On a time chart one finger
// pans and two fingers zoom the time axis, where the renderer allows it.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.AbstractChart;
import org.achartengine.chart.TimeChart;
import org.achartengine.tools.PanListener;

import java.util.ArrayList;

public class GraphicalView extends View {
    private final AbstractChart chart;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<PanListener> panListeners = new ArrayList<>();
    private float lastX, lastSpan;

    public GraphicalView(Context context, AbstractChart chart) {
        super(context);
        this.chart = chart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        chart.draw(canvas, 0, 0, getWidth(), getHeight(), paint);
    }

    public void repaint() {
        postInvalidate();
    }

    public void addPanListener(PanListener listener) {
        panListeners.add(listener);
    }

    public void zoomReset() {
        if (chart instanceof TimeChart)
            ((TimeChart) chart).zoomReset();
    }

    /**
     * Only a time chart's X axis pans and zooms here; achartengine's touch handling also moves the
     * Y axis where the renderer allows it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!(chart instanceof TimeChart))
            return super.onTouchEvent(event);
        TimeChart timeChart = (TimeChart) chart;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastSpan = Math.abs(event.getX(0) - event.getX(1));
                break;
            case MotionEvent.ACTION_POINTER_UP:
                lastSpan = 0;
                lastX = event.getX(event.getActionIndex() == 0 ? 1 : 0);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float span = Math.abs(event.getX(0) - event.getX(1));
                    if (lastSpan > 0 && span > 0 && timeChart.getRenderer().isZoomXEnabled())
                        timeChart.zoomX(lastSpan / span);
                    lastSpan = span;
                } else if (timeChart.getRenderer().isPanXEnabled()) {
                    timeChart.panX(lastX - event.getX());
                    lastX = event.getX();
                    for (PanListener listener : panListeners)
                        listener.panApplied();
                }
                invalidate();
                break;
        }
        return true;
    }
}
