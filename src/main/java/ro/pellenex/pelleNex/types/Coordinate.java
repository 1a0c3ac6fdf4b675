/*
 * Latitude and longitude pair set through the constructor, which always overwrites the 0.0
 * initializer.
 */
package ro.pellenex.pelleNex.types;

public class Coordinate {
	public Double latitude = 0.0;
	public Double longitude;

	public Coordinate(Double latitude, Double longitude) {
		super();
		this.latitude = latitude;
		this.longitude = longitude;
	}

}
