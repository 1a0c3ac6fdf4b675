// Stand-in for achartengine (not served): how a series marks its points. Lines are drawn here,
// points are not marked.
package org.achartengine.chart;

public enum PointStyle {
    POINT
}
