// Stand-in for achartengine (not served): told after the user pans a chart.
package org.achartengine.tools;

public interface PanListener {
    void panApplied();
}
