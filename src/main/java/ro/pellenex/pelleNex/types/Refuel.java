/*
 * Refuel record holding a date, odometer reading, quantity, full-tank flag and note. It
 * round-trips through a compact JSON object with keys d, o, q, f and r, which is how a REFUEL
 * Message carries it in its text. The date is kept in seconds: the full constructor divides
 * milliseconds by 1000, while toJSON and parseJSON pass the stored value through unchanged.
 */
package ro.pellenex.pelleNex.types;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.DateUtils;
import ro.pellenex.pelleNex.Tools.MyTimeUtil;

public class Refuel implements Serializable {

   private long date; //unix date
   private int odometer;
   private double quantity;
   private boolean full_tank;
   private String description;
   
   public Refuel(long date, int odometer, double quantity, boolean full_tank, String description) {
      // For example, 1,500,000 ms is stored as 1500; integer division drops any leftover
      // milliseconds.
      this.date = date/1000; //stored in seconds, not milliseconds
      this.odometer = odometer;
      this.quantity = quantity;
      this.full_tank = full_tank;
      this.description = description;
   }
   
   public long getDate() {
      return this.date;
   }
   
   public String getDescription() {
      return this.description;
   }
   
   /**
    * Builds the label, the formatted date and the quantity with an L suffix, then adds the
    * full-tank text and the description only when present. A quantity of 40.5 with no full tank
    * and an empty description ends in ", 40.5L". The date is cast to int before
    * DateUtils.getMillis, and description must not be null because its length is read.
    */
   public String getDisplayText (Context context) {
	   return context.getString(R.string.refuel) + ": "
			+ MyTimeUtil.formatDate((MyTimeUtil.toMinutes(DateUtils.getMillis((int)this.date))),"MMMdd HH:mm") +", "
			+ this.quantity + "L"
			+ (this.full_tank ? ", "+ context.getString(R.string.full_tank) : "")
			+ (this.description.length() > 0 ? ", " + this.description : "");
   }
   
   public int getOdometer() {
      return this.odometer;
   }
   
   public double getQuantity() {
      return this.quantity;
   }
   
   public boolean isFull_tank() {
      return this.full_tank;
   }
   
   /**
    * Returns a new object rather than filling this one. If a key is missing or the text is not
    * JSON, fields read before the failure keep their values and the rest keep the no-argument
    * defaults; a missing "q" leaves quantity 0, full_tank false and description "".
    */
   public Refuel parseJSON (String json) {
      Refuel refuel = new Refuel();
      try {
         JSONObject jsonResult = new JSONObject(json);
         refuel.date = jsonResult.getLong("d");
         refuel.odometer = jsonResult.getInt("o");
         refuel.quantity = jsonResult.getDouble("q");
         refuel.full_tank = jsonResult.getBoolean("f");
         refuel.description = jsonResult.getString("r");
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return refuel;
   }
   
   public void setDate(long date) {
	   this.date = DateUtils.getUnixTime(date);
   }
   
   public void setDescription(String description) {
      this.description = description;
   }
   
   public void setFull_tank(boolean full_tank) {
      this.full_tank = full_tank;
   }
   
   public void setOdometer(int odometer) {
      this.odometer = odometer;
   }
   
   public void setQuantity(double quantity) {
      this.quantity = quantity;
   }

   public String toJSON () {
      JSONObject jsonObj = new JSONObject();
      try {
         jsonObj.put("d", this.date);
         jsonObj.put("o", this.odometer);
         jsonObj.put("q", this.quantity);
         jsonObj.put("f", this.full_tank);
         jsonObj.put("r", this.description);
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return jsonObj.toString();
   }

    public Refuel() {
       this.date = 0;
       this.odometer = 0;
       this.quantity = 0;
       this.full_tank = false;
       this.description = "";
    }

    /**
     * Starts from the defaults, then copies every field from parseJSON, so bad input yields a
     * Refuel holding only the fields that parsed.
     */
    public Refuel(String json) {
        this.date = 0;
        this.odometer = 0;
        this.quantity = 0;
        this.full_tank = false;
        this.description = "";

        Refuel convertedRefuel =this.parseJSON(json);

        this.date = convertedRefuel.getDate();
        this.odometer = convertedRefuel.getOdometer();
        this.quantity = convertedRefuel.getQuantity();
        this.full_tank = convertedRefuel.isFull_tank();
        this.description = convertedRefuel.getDescription();
    }
}
