/*
 * Static helpers shared across the app's screens: height animations for expanding and collapsing
 * views, dp-to-pixel conversion, fuel and consumption figures read from the application session,
 * and map marker images. The marker helpers either inflate a marker layout and render it
 * off-screen through the drawing cache, or rotate a direction arrow bitmap and overlay an icon on
 * it with combineImages. setStatusImage, getStringStatus and the marker view all read the same
 * status code: its absolute value picks the state and a negative sign marks the vehicle as locked.
 */
package ro.pellenex.pelleNex.Tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;

import ro.pellenex.pelleNex.CustomFonts.MyTextView;
import ro.pellenex.pelleNex.CustomViews.ValueUnitView;
import ro.pellenex.pelleNex.Database.Types.Refuel;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.types.Route;

public class MultiTool {

	private static final String TAG = "Multitool";

	public static boolean isInDebug() {
		return true;
	}

	/**
	 * Shrinks v from its measured height down to showHeigh dp over an animation; with showHeigh 0
	 * the view ends as GONE.
	 */
	public static void collapse(final View v, final int showHeigh, final Context c) {

		// The starting height is read once, so the view must already have been measured for the
		// animation to start from its real size.
		final int initialHeight = v.getMeasuredHeight();

		Animation anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// On the last frame the height is not written, so a non-zero showHeigh leaves the
				// height from the frame before it rather than exactly showHeigh dp.
				if (interpolatedTime == 1) {
					if (showHeigh == 0)
						v.setVisibility(View.GONE);
				} else {
					// Linear interpolation in pixels: initial 300 px, target 20 dp at 320 dpi (40
					// px), t=0.5 gives 300 - 260*0.5 = 170 px.
					v.getLayoutParams().height = initialHeight - (int) ((initialHeight - convertDpToPixel(showHeigh, c)) * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		// 1dp/ms
		anim.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
		// The duration above is the height in dp taken as milliseconds, so 300 px at density 2
		// runs 150 ms.
		v.startAnimation(anim);
	}

	/**
	 * Scales by densityDpi/160 and truncates: 10 dp at 320 dpi gives 20 px, 3 dp at 240 dpi gives
	 * 4 px.
	 */
	public static int convertDpToPixel(int dp, Context context) {
		return (int) (dp * (context.getResources().getDisplayMetrics().densityDpi / 160f));
	}

	/**
	 * Builds a row of value/unit views from a duration given as fractional hours; a time of zero
	 * returns an empty row.
	 */
	public static LinearLayout convertTimeToView(Context ct, double time) {
		int h = (int) time;
		// Minutes and seconds come from the fractional part and are truncated: 1.5 gives 1 h 30
		// min, 0.01 gives 0 min and 36 sec.
		int min = (int) ((time - h) * 60);
		int sec = (int) (((time - h) * 60 - min) * 60);
		LinearLayout layout = new LinearLayout(ct);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		if (h > 0) {
			ValueUnitView time_view = new ValueUnitView(ct);
			time_view.setValue(h + "");
			time_view.setUnit("h");
			layout.addView(time_view);
		}
		if (min > 0) {
			ValueUnitView time_view = new ValueUnitView(ct);
			time_view.setValue(min + "");
			time_view.setUnit("min");
			layout.addView(time_view);
		}
		// Seconds are shown only when hours and minutes are both zero, so 1.51 shows 1 h 30 min
		// with no seconds.
		if (h == 0 && min == 0 && sec > 0) {
			ValueUnitView time_view = new ValueUnitView(ct);
			time_view.setValue(sec + "");
			time_view.setUnit("sec");
			layout.addView(time_view);
		}
		return layout;
	}

	// Expands the view and animate it
	public static void expand(final View v, final int showHeigh, final Context c) {
		v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final int targetHeight = v.getMeasuredHeight();
		// Starting at 1 px rather than 0 keeps the view drawn so the first animation frame can
		// grow it.
		v.getLayoutParams().height = 1;
		if (showHeigh == 0) {
			v.setVisibility(View.VISIBLE);
		}
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// Grows from showHeigh dp to the measured height; the last frame switches to
				// WRAP_CONTENT so later content changes still resize the view.
				v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) ((targetHeight - convertDpToPixel(showHeigh, c)) * interpolatedTime) + convertDpToPixel(showHeigh, c);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		// 1dp/ms
		a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
		v.startAnimation(a);
	}

	/**
	 * Returns the fuel used for the given day, choosing the source from the selected car's
	 * preferredFuelSource; the refuels and routes are expected in time order, since first and last
	 * elements are read as the day's edges.
	 */
	public static double getFuelSum(ArrayList<Refuel> tempref, ArrayList<Route> temp, String date, final Context cont) {
		double carburant = 0;
		MyApplication session = ((MyApplication) cont.getApplicationContext());
		// An unset (negative) source is filled in once on the shared car object, in the order CAN,
		// gauge, dieselmeter; if none is available it stays negative, no case below matches and
		// the result is 0.
		if (session.getSelectedCar().preferredFuelSource < 0) {
			if (session.getSelectedCar().getHasCanFuel())
				session.getSelectedCar().preferredFuelSource = 1;
			else if (session.getSelectedCar().getHasFuelGauge())
				session.getSelectedCar().preferredFuelSource = 2;
			else if (session.hasDieselmeter)
				session.getSelectedCar().preferredFuelSource = 0;
		}
		// The source choice above is still made even when there are no refuels.
		if (tempref == null) {
			return carburant;
		}
		double fuelInDay = 0;
		for (int i = 0; i < tempref.size(); i++) {
			fuelInDay += tempref.get(i).quantity;
		}
		// compute the amount on fuel using the preferred source
		switch (session.getSelectedCar().preferredFuelSource) {
			case 0: // Diselmeter
				double startFuel = 0, endFuel = 0;
				if (temp.size() > 0) {
					startFuel = temp.get(0).getStartFuel();
					endFuel = temp.get(temp.size() - 1).getEndFuel();
				}
				// Only the first and last refuel can straddle midnight, so only they are checked
				// for spanning two days.
				for (int i = 0; i < tempref.size(); i++) {
					if (i == 0 || i == tempref.size() - 1) {
						Refuel ref = tempref.get(i);
						if (!ref.startDate.split("T")[0].equals(ref.endDate.split("T")[0])) {
							// A refuel that began on the requested day ends the day at its start
							// level; one that began the day before starts it at its end level;
							// either way its quantity is left out of the day's total.
							if (compareDates(date, ref.startDate.split("T")[0])) {
								endFuel = ref.startFuelLevel;
							} else {
								startFuel = ref.endFuelLevel;
							}
							fuelInDay -= ref.quantity;
						}
					}
				}
				if (temp.size() > 0) {
					// Consumption is start level plus fuel added minus end level: start 40,
					// refuelled 30, end 50 gives 20; with no routes the result stays 0.
					carburant = startFuel + fuelInDay - endFuel;
				}
				break;
			case 1: // Fuel Can
				if (temp.size() > 0) {
					// CAN readings are cumulative, so the day's use is the last route's end
					// reading minus the first route's start reading.
					carburant = temp.get(temp.size() - 1).getEndCanFuel() - temp.get(0).getStartCanFuel();
				}
				break;
			case 2: // Fuel Gauge
				// Gauge values are per route and simply added up.
				for (Route t : temp) {
					carburant += t.getFuelGauge();
				}
				break;
			case 3: // Preset Value
				carburant = session.getSelectedCar().presetConsumption;
				break;
		}
		return carburant;
	}

	/**
	 * Returns "***" when no branch has enough data; x, y and z are used only as the formulas below
	 * show.
	 */
	public static String getConsumptionText(Double x, Double y, Double z, Context c) {
		String consumption_text = "***";
		MyApplication session = ((MyApplication) c.getApplicationContext());
		if (session.isMachinery) {
			// Machinery uses x divided by z with no guard, so a zero z yields an infinite or NaN
			// text.
			consumption_text = (new DecimalFormat("0.0").format(x / z) + " " + UnitTools.getMachineryConsumptionUnit());
		} else if (UnitTools.selectedUnit == 2) { // MPG unit
			// The MPG branch divides y by x and needs x above zero and y above the threshold.
			if (y > 3.1068559611866697 && !(x <= 0)) {
				consumption_text = (new DecimalFormat("0.0").format(y / x)) + " " + UnitTools.getConsumptionUnit();
			}
		} else if (y > 5) {
			// Other units use x*100/y: x=6, y=100 gives "6.0" plus the unit, shown only when y
			// exceeds 5.
			consumption_text = (new DecimalFormat("0.0").format((x * 100 / y))) + " " + UnitTools.getConsumptionUnit();
		}
		return consumption_text;
	}

	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();
		// With no focused view a fresh view is used so hideSoftInputFromWindow still receives a
		// view's window token.
		if (view == null) {
			view = new View(activity);
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Compares the first three dash-separated parts numerically, so leading zeros do not matter;
	 * fewer than three parts or a non-numeric part throws.
	 */
	private static boolean compareDates(String string, String string2) {
		String pair1[] = string.split("-");
		String pair2[] = string2.split("-");
		boolean res = true;
		for (int i = 0; i < 3; i++) {
			if (Integer.parseInt(pair1[i]) != Integer.parseInt(pair2[i])) {
				res = false;
			}
		}
		return res;
	}

	public static String getStringStatus(Context cntx, int status) {
		// The absolute value is taken because a negative status only adds the locked look; any
		// code other than 1 to 4 falls through to the battery-off text.
		switch (Math.abs(status)) {
			case 1:
				return cntx.getString(R.string.stationary);
			case 2:
				return cntx.getString(R.string.moving);
			case 3:
				return cntx.getString(R.string.notconnected);
			case 4:
				return cntx.getString(R.string.parking);
		}
		return cntx.getString(R.string.batteryoff);
	}

	/**
	 * Inflates the marker layout into a new LinearLayout and returns that wrapper, with the arrow
	 * rotated by direction degrees and the status icon set.
	 */
	public static View getMarkerView(Context cntx, int image, int direction, int status, String plate) {
		LinearLayout layout = new LinearLayout(cntx);
		LayoutInflater inflater = (LayoutInflater) cntx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View backgroundView = inflater.inflate(R.layout.live_map_marker, layout);

		MyTextView licensePlateTextView = (MyTextView) backgroundView.findViewById(R.id.license_plate);
		ImageView car_image = (ImageView) backgroundView.findViewById(R.id.vehicle_image);
		ImageView direction_image = (ImageView) backgroundView.findViewById(R.id.direction);
		ImageView status_image = (ImageView) backgroundView.findViewById(R.id.status_image);

		car_image.setImageResource(image);
		direction_image.setRotation(direction);
		// set lock overlay and status image
		setStatusImage(status_image, status);

		licensePlateTextView.setText(plate);
		return layout;
	}

	
	/**
	 * Rotates the direction arrow by arrow degrees and centres the staticIcon bitmap over it.
	 */
	public static Drawable getMarker(Context cntx, int staticIcon, int arrow) {
		Bitmap arrowImage = BitmapFactory.decodeResource(cntx.getResources(), staticIcon);
		Bitmap base_arrow = BitmapFactory.decodeResource(cntx.getResources(), R.drawable.direction);
		Matrix matrix = new Matrix();
		Bitmap new_arrow;
		matrix.postRotate(arrow);
		// Scaling to the arrow's own size yields a same-sized bitmap that is then rotated;
		// rotation by angles that are not multiples of 90 enlarges its bounds.
		new_arrow = Bitmap.createScaledBitmap(base_arrow, base_arrow.getWidth(), base_arrow.getHeight(), true);
		new_arrow = Bitmap.createBitmap(new_arrow, 0, 0, new_arrow.getWidth(), new_arrow.getHeight(), matrix, true);
		Drawable dr = new BitmapDrawable(cntx.getResources(), combineImages(new_arrow, arrowImage));
		return dr;
	}

	
	/**
	 * Renders the marker view off-screen into a drawable.
	 */
	public static Drawable getMarker(Context cntx, int image, int direction, int status, String plate) {
		LinearLayout layout = new LinearLayout(cntx);
		layout.addView(getMarkerView(cntx, image, direction, status, plate));
		layout.setDrawingCacheEnabled(true);
		// Measure, then layout, then build the cache; skipping measure or layout leaves the view
		// at zero size and there is nothing to capture.
		layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
		layout.buildDrawingCache(true);
		Drawable marker = new BitmapDrawable(cntx.getResources(), layout.getDrawingCache());
		return marker;
	}

	/**
	 * Same off-screen render as the drawable variant, returning the cached bitmap instead.
	 */
	public static Bitmap getMarkerBitmap(Context cntx, int image, int direction, int status, String plate) {
		LinearLayout layout = new LinearLayout(cntx);
		layout.addView(getMarkerView(cntx, image, direction, status, plate));
		layout.setDrawingCacheEnabled(true);
		layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
		layout.buildDrawingCache(true);
		return (new BitmapDrawable(cntx.getResources(), layout.getDrawingCache())).getBitmap();
	}

	/**
	 * Bitmap counterpart of getMarker with a resource icon: the rotated arrow is the base and the
	 * logo is centred on it.
	 */
	public static Bitmap getMarkerBitmap(Context cntx, int image, int direction) {
		
		Bitmap logo = BitmapFactory.decodeResource(cntx.getResources(), image);
		Bitmap arrowBitmap = BitmapFactory.decodeResource(cntx.getResources(), R.drawable.direction);

		Matrix m = new Matrix();
		m.postRotate(direction);

		Bitmap newmap = Bitmap.createScaledBitmap(arrowBitmap, arrowBitmap.getWidth(), arrowBitmap.getHeight(), true);
		Bitmap rotated = Bitmap.createBitmap(newmap, 0, 0, newmap.getWidth(), newmap.getHeight(), m, true);
		 return combineImages(rotated,logo);
	}

	
	/**
	 * Renders the stop-time marker: the stop count badge is shown only for a positive count, and
	 * the duration row comes from convertTimeToView.
	 */
	public static Bitmap getStopTimeBitmap(Context cntx, double time, int stops) {
		LinearLayout layout = new LinearLayout(cntx);
		View v = LayoutInflater.from(cntx).inflate(R.layout.marker_stop_time, null);
		MyTextView markersNumberLayout = (MyTextView) v.findViewById(R.id.markers_number);
		if (stops > 0)
		{
			markersNumberLayout.setText(stops+"");
			markersNumberLayout.setVisibility(View.VISIBLE);
		}
		else
			markersNumberLayout.setVisibility(View.GONE);
			
		LinearLayout timestopLayout = (LinearLayout) v.findViewById(R.id.timestop_container);
		timestopLayout.addView(convertTimeToView(cntx, time));
		layout.addView(v);
		layout.setDrawingCacheEnabled(true);
		layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
		layout.buildDrawingCache(true);

		return (new BitmapDrawable(cntx.getResources(), layout.getDrawingCache())).getBitmap();
	}

	// Draws s centered over c, assuming both are square
	public static Bitmap combineImages(Bitmap c, Bitmap s) {
		Bitmap cs = null;

		// Half the height difference is used as both the x and y offset: base 100 px, overlay 60
		// px gives an offset of 20 px.
		int s1 = (c.getHeight() - s.getHeight());

		// The result takes the base bitmap's size and config, so overlay parts outside the base
		// are clipped.
		cs = Bitmap.createBitmap(c.getWidth(), c.getHeight(), c.getConfig());

		Canvas comboImage = new Canvas(cs);

		comboImage.drawBitmap(c, new Matrix(), null);
		comboImage.drawBitmap(s, s1 / 2f, s1 / 2f, null);
		return cs;
	}

	/**
	 * Rounds half up to decimalPlace digits; a negative count throws IllegalArgumentException.
	 */
	public static double round(double d, int decimalPlace) {
		if (decimalPlace == 0)
			return Math.round(d);
		else if (decimalPlace < 0)
			throw new IllegalArgumentException();

		long pow = (long) Math.pow(10, decimalPlace);

		// round(3.14159, 2): pow is 100, 314.159 rounds to 314, giving 3.14.
		return (double) Math.round(d * pow) / (double) pow;
	}

	/**
	 * Grey, half-transparent look for locked vehicles: saturation 0 removes colour and alpha 128
	 * is half of 255.
	 */
	public static void setLocked(ImageView car_image) {
		ColorMatrix cm2 = new ColorMatrix();
		cm2.setSaturation(0);
		car_image.setColorFilter(new ColorMatrixColorFilter(cm2));
		car_image.setAlpha(128);
	}

	/**
	 * Always applies either the locked or the unlocked look, so a reused image view never keeps
	 * the previous vehicle's state.
	 */
	public static void setStatusImage(ImageView yourImage, int status) {
		if (status < 0) {
			setLocked(yourImage);
		} else {
			setUnlocked(yourImage);
		}
		// select the status image
		switch (Math.abs(status)) {
			case 1: // Stationary
				yourImage.setImageResource(R.drawable.status_stationary);
				break;
			case 2: // Moving
				yourImage.setImageResource(R.drawable.status_moving);
				break;
			case 3: // Not connected
				yourImage.setImageResource(R.drawable.status_notconnected);
				break;
			case 4: // parking
				yourImage.setImageResource(R.drawable.status_stopped);
				break;
			default:
				yourImage.setImageResource(R.drawable.status_warning);
				break;
		}
	}

	/**
	 * Clears the filter and restores full opacity, undoing setLocked.
	 */
	public static void setUnlocked(ImageView car_image) {
		car_image.setColorFilter(null);
		car_image.setAlpha(255);
	}

}
