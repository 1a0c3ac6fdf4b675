/*
 * Holds the unit labels for speed, distance, consumption, liquid capacity and machinery
 * consumption as shared static state. Each getter returns a label that was set explicitly. When
 * that label is empty, it returns an imperial default if selectedUnit is 2 and a metric default
 * for any other value. The speed and liquid capacity setters also write the label into the shared
 * measurement type table.
 */
package ro.pellenex.pelleNex.Tools;

import ro.pellenex.pelleNex.types.MeasurementType;

public class UnitTools {

    /**
     * Only the value 2 selects the imperial defaults. For example, selectedUnit 2 with no distance
     * label set makes getDistanceUnit return "mile", while 1 or 0 gives "km".
     */
    public static int selectedUnit = 1;

    private static String   speedUnit = "",
                            distanceUnit = "",
                            consumptionUnit = "",
                            liquidCapacityUnit = "",
                            machineryConsumptionUnit = "";


    public static String getConsumptionUnit() {
        if( consumptionUnit.isEmpty()) {
            return ( selectedUnit == 2 ? "gal/mile" : "l/100km" );
        }
        return consumptionUnit;
    }

    public static String getDistanceUnit() {
        if( distanceUnit.isEmpty()) {
            return ( selectedUnit == 2 ? "mile" : "km" );
        }
        return distanceUnit;
    }

    public static String getLiquidCapacityUnit() {
        if( liquidCapacityUnit.isEmpty()) {
            return ( selectedUnit == 2 ? "gal" : "l" );
        }
        return liquidCapacityUnit;
    }

    public static String getMachineryConsumptionUnit() {
        if( machineryConsumptionUnit.isEmpty()) {
            return ( selectedUnit == 2 ? "gal/h" : "l/h" );
        }
        return machineryConsumptionUnit;
    }

    public static String getSpeedUnit() {
        if( speedUnit.isEmpty()) {
            return ( selectedUnit == 2 ? "mph" : "km/h" );
        }
        return speedUnit;
    }

    public static void setConsumptionUnit(String unit) {
        consumptionUnit = unit;
    }

    public static void setDistanceUnit(String unit) {
        distanceUnit = unit;
    }

    public static void setLiquidCapacityUnit(String unit) {
        liquidCapacityUnit = unit;
        // Assumes the table already holds entries for keys 128, 256 and 8192. A missing key yields
        // null, and the assignment below then fails.
        MeasurementType measurementType = Constants.measurementTypes.get(128L);
        measurementType.unit = unit;
        Constants.measurementTypes.put(128L, measurementType);
        measurementType = Constants.measurementTypes.get(256L);
        measurementType.unit = unit;
        Constants.measurementTypes.put(256L, measurementType);
        measurementType = Constants.measurementTypes.get(8192L);
        measurementType.unit = unit;
        Constants.measurementTypes.put(8192L, measurementType);

        // Setting "l" also sets the machinery label to "l/h". An empty unit clears it, so
        // getMachineryConsumptionUnit falls back to its default.
        setMachineryConsumptionUnit(unit.isEmpty() ? "" : unit + "/h");
    }

    public static void setMachineryConsumptionUnit(String unit) {
        machineryConsumptionUnit = unit;
    }

    public static void setSpeedUnit(String unit) {
        speedUnit = unit;
        MeasurementType measurementType = Constants.measurementTypes.get(1L);
        measurementType.unit = unit;
        Constants.measurementTypes.put(1L, measurementType);
    }

    class Unit {
    }

}
