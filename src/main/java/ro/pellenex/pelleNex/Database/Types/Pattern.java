package ro.pellenex.pelleNex.Database.Types;

/**
 * A POI fill pattern image (table pattern), keyed by its type.
 */
public class Pattern {
    public int type;
    public byte[] picture;
}
