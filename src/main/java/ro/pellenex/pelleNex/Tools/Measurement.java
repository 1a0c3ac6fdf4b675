/*
 * Holds a numeric id together with a map coordinate.
 */
package ro.pellenex.pelleNex.Tools;

import com.google.android.gms.maps.model.LatLng;

public class Measurement {
	private long id;
	private LatLng latLng;

	public Measurement (long id, LatLng latLng){
		this.id=id;
		this.latLng = latLng;
	}

	public long getId() {
		return id;
	}

	public LatLng getLatLng() {
		return latLng;
	}

	/**
	 * Takes an int, which is widened to the long id field.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public void setLatLng(LatLng latLng) {
		this.latLng = latLng;
	}
	
	

}
