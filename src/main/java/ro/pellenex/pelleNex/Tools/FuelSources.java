/*
 * Integer codes for where fuel data comes from, with -1 meaning unspecified.
 */
package ro.pellenex.pelleNex.Tools;

public class FuelSources {
    public static final int Dieselmeter = 0;
    public static final int CAN = 1;
    public static final int Flowgauge = 2;
    public static final int Preset = 3;    
    public static final int Unspecified = -1;
}
