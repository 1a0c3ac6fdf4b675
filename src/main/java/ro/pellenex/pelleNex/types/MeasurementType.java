/*
 * One named measurement with display settings and a long value, plus a separate double value
 * behind accessors. The constructors differ only in which optional fields they set.
 */
package ro.pellenex.pelleNex.types;

/* measurement data type with long value */
public class MeasurementType{
   public long value;
   public String name;
   public String code;
   public String text;
   public String color;
   /**
    * Constructors without min and max arguments leave both at -9999.9.
    */
   public double max = -9999.9;
   public double min = -9999.9;
   public boolean enabled;
   /**
    * Defaults to LINE; only the constructors with a graphType argument replace it with a caller
    * value such as STEP.
    */
   public int graphType = LINE;
   
   private double numeric_value;
   public double getNumeric_value() {
      return numeric_value;
   }
   public void setNumeric_value(double numeric_value) {
      this.numeric_value = numeric_value;
   }

   public static final int STEP = 10;
   public static final int LINE = 11;
   public String unit;
   
   public MeasurementType() {
   }
   
	public MeasurementType(long value, String name, String code, String text,
			String color, boolean enabled, int graphType, String unit, double min2, double max2) {
		this.value = value;
		this.code = code;
		this.name = name;
		this.text = text;
		this.color = color;
		this.enabled = enabled;
		this.graphType = graphType;
		this.unit = unit;
		this.min=min2;
		this.max=max2;
	}

	/**
	 * Copies every field except numeric_value, so the copy starts with 0.0 there; the strings are
	 * shared references.
	 */
	public MeasurementType(MeasurementType source) {
		this.value = source.value;
		this.code = source.code;
		this.name = source.name;
		this.text = source.text;
		this.color = source.color;
		this.enabled = source.enabled;
		this.graphType = source.graphType;
		this.unit = source.unit;
		this.min=source.min;
		this.max=source.max;
	}
	public MeasurementType(long value, String name, String code,
			String text, String color, boolean enabled, String unit, double min2, double max2) {
	      this.value = value;
	      this.code = code;
	      this.name = name;
	      this.text = text;
	      this.color = color;
	      this.enabled = enabled;
	      this.unit = unit;
			this.min=min2;
			this.max=max2;
	}
	public MeasurementType(long value, String name, String code,
			String text, String color, boolean enabled, int graphType,
			String unit ) {
		this.value = value;
		this.code = code;
		this.name = name;
		this.text = text;
		this.color = color;
		this.enabled = enabled;
		this.graphType = graphType;
		this.unit = unit;
	}
	public MeasurementType(long value, String name, String code,
			String text, String color, boolean enabled, String unit ) {
		this.value = value;
		this.code = code;
		this.name = name;
		this.text = text;
		this.color = color;
		this.enabled = enabled;
		this.unit = unit;
	}
}
