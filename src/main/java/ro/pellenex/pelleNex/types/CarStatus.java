/*
 * Public-field record of one vehicle's plate, status number and display strings, which default to
 * empty.
 */
package ro.pellenex.pelleNex.types;

public class CarStatus {

	public String licensePlate;
	public int statusNumber;
	public String shortLocation = "";
	public String statusAge = "";
	public String lastData = "";


}
