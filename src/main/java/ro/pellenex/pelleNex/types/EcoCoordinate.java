/*
 * Public latitude and longitude pair with no constructor logic; both start as null.
 */
package ro.pellenex.pelleNex.types;

public class EcoCoordinate {
	public Double latitude;
	public Double longitude;
}
