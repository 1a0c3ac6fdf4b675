/*
 * Holds a list of chart points and has no behavior of its own.
 */
package ro.pellenex.pelleNex.types.Cache;

import java.util.ArrayList;

import ro.pellenex.pelleNex.types.ChartData;

public class Chart {
    public ArrayList<ChartData> chartDatas;
}
