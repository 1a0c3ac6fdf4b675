/*
 * Holds one vehicle's track for a map view: an ordered list of coordinates, a separate list of
 * Measurement entries, the car's current position, bearing and speed, and its identifying details.
 * addPosition appends to the track and also makes the new point the car position, so the car
 * follows the latest point unless setCarposition is called afterwards. Both list getters return
 * the internal lists, so items added through them change this Road.
 */
package ro.pellenex.pelleNex.types;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;

import ro.pellenex.pelleNex.Tools.Measurement;

public class Road implements Serializable {


	private ArrayList<LatLng> positions;
    private ArrayList<Measurement> analysispositions;
	private LatLng carposition;
	private int carBearing;
	private double speed;
    private int status;
    private String measurementId;
    private String CarImage;
    private String licensePlate;
    private int vehicleId;


    /**
     * Starts with empty track and measurement lists, no car position, empty id and plate strings
     * and zero numbers; speed keeps its default 0.0, and CarImage is not set here.
     */
    public Road()  {
		positions = new ArrayList<>();
        analysispositions= new ArrayList<>();
		carposition=null;
        carBearing=0;
        measurementId ="";
        status=0;
        licensePlate="";
        vehicleId = 0;
	}

    public int getStatus() {
        return status;
    }

    public void setMeasurementId(String measurementId) {
        this.measurementId = measurementId;
    }

    public String getMeasurementId() {
        return measurementId;

    }

    public int getCarBearing() {
        return carBearing;
    }

    public void setCarBearing(int carBearing) {
        this.carBearing = carBearing;
    }

    public ArrayList<Measurement> getAnalysispositions() {
        return analysispositions;
    }
    public void addAnalysisPosition(Measurement point){
        this.analysispositions.add(point);
    }
    public ArrayList<LatLng> getPositions() {
		return positions;
	}

	public void addPosition(LatLng point){
        this.positions.add(point);
        setCarposition(point);
	}

	public double getSpeed() {
		return speed;
	}
	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public LatLng getCarposition() {
		return carposition;
	}

	public void setCarposition(LatLng carposition) {
		this.carposition = carposition;
	}

    /**
     * Lowercases on every call, so a stored Truck.PNG comes back as truck.png while the field
     * keeps its original case.
     */
    public String getCarImage() {
        return CarImage.toLowerCase();
    }

    public void setCarImage(String carImage) {
        this.CarImage = carImage;
    }

    public int getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(int vehicleId) {
        this.vehicleId = vehicleId;
    }

    public void setLicensePlate(String licensePlate){
        this.licensePlate = licensePlate;
    }

    public String getLicensePlate(){
        return this.licensePlate;
    }

    public void setStatus(int status){
        this.status=status;
    }
}
