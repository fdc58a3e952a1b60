/*
 * Lets the user type a latitude and longitude, or import one from the clipboard, then starts the
 * map activity on a record for that point. initViews fills both fields and the hemisphere buttons
 * from the current car position. After that, the app's own numeric keyboard edits the fixed-width
 * text through ActionListener, overwriting digits instead of inserting them. Each direction button
 * keeps its hemisphere letter in its view tag. applyCoordinates reads those tags with the field
 * text, turns them into signed integers and opens the map. A quick-action menu stores the display
 * format in the coordinate_format setting and refills the fields from the car position.
 */
package com.dorritec.polnav.mobile.activities.itinerary;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.googlecode.javacpp.IntPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.BasicActivity;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.keyboards.FreeInputMethod;
import com.dorritec.polnav.mobile.keyboards.InputMethod;
import com.dorritec.polnav.mobile.keyboards.InputVariable;
import com.dorritec.polnav.mobile.keyboards.freeinputs.FreeInput;
import com.dorritec.polnav.mobile.manager.ToastManager;
import com.dorritec.polnav.mobile.util.ResourceHelper;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Coordinate Activity class
 * 
 */
public class CoordinateActivity extends BasicActivity {

	/**
	 * Result of parsing one clipboard token. value already carries the sign from an S, W or minus
	 * sign, so callers never negate it again.
	 */
	private class CoordinatePart {
		int direction; // 0=unknown, 1=northing(lat), 2=easting(lng)
		double value;   // decimal degrees
	}

	/** The Constant ASCII_ZERO. */
	private static final int ASCII_ZERO = 48;
	/** The longitude pointer. */
	private final IntPointer longitudePointer = new IntPointer();
	/** The latitude pointer. */
	private final IntPointer latitudePointer = new IntPointer();
	/** The latitude and longitude text fields. */
	private EditText latitudeText, longitudeText;
	/** The latitude and longitude direction buttons. */
	private ImageButton latitudeDirectionButton, longitudeDirectionButton;
	/** The input method. */
	private InputMethod inputMethod;
	
	/**
	 * Matches the letter case-insensitively and stores the upper-case letter in the tag, which
	 * applyCoordinates and the direction toggle read back. Any string other than N, S or E ends up
	 * as W.
	 */
	private void updateDirectionButton(ImageButton button, String direction) {
		if (direction.equalsIgnoreCase("N")) {
			button.setBackgroundResource(R.drawable.coordinate_north_btn_n);
			button.setTag("N");
		} else if (direction.equalsIgnoreCase("S")) {
			button.setBackgroundResource(R.drawable.coordinate_south_btn_n);
			button.setTag("S");
		} else if (direction.equalsIgnoreCase("E")) {
			button.setBackgroundResource(R.drawable.coordinate_east_btn_n);
			button.setTag("E");
		} else {
			button.setBackgroundResource(R.drawable.coordinate_western_btn_n);
			button.setTag("W");
		}
	}

	/**
	 * Import coordinates from system clipboard.
	 */
	private void importFromClipboard() {
		// Only the first clip item is read. Every failure path shows a toast and returns before
		// the fields or buttons are touched.
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		if (clipboard == null || !clipboard.hasPrimaryClip()) {
			ToastManager.getInstance().showTextToast(this,
					ResourceHelper.getInstance().getString(R.string.no_text_in_clipboard), Toast.LENGTH_SHORT);
			return;
		}
		ClipData clip = clipboard.getPrimaryClip();
		ClipData.Item item = clip.getItemAt(0);
		if (item.getText() == null) {
			ToastManager.getInstance().showTextToast(this,
					ResourceHelper.getInstance().getString(R.string.no_text_in_clipboard), Toast.LENGTH_SHORT);
			return;
		}
		String text = item.getText().toString().trim();

		// Must contain a dot, a degree sign or a direction letter
		if (!text.contains(".") && !text.contains("°") &&
			!text.toUpperCase().contains("N") && !text.toUpperCase().contains("E") &&
			!text.toUpperCase().contains("S") && !text.toUpperCase().contains("W")) {
			ToastManager.getInstance().showTextToast(this,
					ResourceHelper.getInstance().getString(R.string.incorrect_coordinate_format), Toast.LENGTH_SHORT);
			return;
		}

		// Normalize: fullwidth comma, semicolons and parentheses → ASCII comma; drop fullwidth parentheses
		String normalized = text
				.replaceAll("[，;；()]", ",")
				.replaceAll("°\\s", "°,")
				.replaceAll("（", "")
				.replaceAll("）", "");

		// Split into two parts
		String[] parts = normalized.split(",");
		// Falls back to whitespace when there are no commas, so "39.9 116.4" still gives two
		// parts. Any parts after the second are ignored.
		if (parts.length < 2) {
			parts = normalized.split("\\s+");
		}

		// A single token cannot supply both axes, so it is rejected here.
		if (parts.length < 2) {
			ToastManager.getInstance().showTextToast(this,
					ResourceHelper.getInstance().getString(R.string.incorrect_coordinate_format), Toast.LENGTH_SHORT);
			return;
		}

		// Parse each part
		CoordinatePart p1 = parseCoordinatePart(parts[0]);
		CoordinatePart p2 = parseCoordinatePart(parts[1]);

		// parseCoordinatePart returns null for a token that holds no digits at all.
		if (p1 == null || p2 == null) {
			ToastManager.getInstance().showTextToast(this,
					ResourceHelper.getInstance().getString(R.string.incorrect_coordinate_format), Toast.LENGTH_SHORT);
			return;
		}

		// Determine lat/lng from direction markers
		// direction: 1=northing(N/S), 2=easting(E/W)
		double lat, lng;
		// An E/W marker on the first part, or an N/S marker on the second, means the order is
		// longitude then latitude. For "116.4E, 39.9N", p1.direction is 2, so lng is 116.4 and lat
		// is 39.9. With no markers, the first number is taken as latitude.
		if (p1.direction == 2 || p2.direction == 1) {
			// p1 is easting (lng), p2 is northing (lat)
			lng = p1.value;
			lat = p2.value;
		} else {
			// p1 is northing (lat), p2 is easting (lng), or both unknown
			lat = p1.value;
			lng = p2.value;
		}

		// Validate
		if (lat < -90 || lat > 90 || lng < -180 || lng > 180 || (lat == 0 && lng == 0)) {
			// The exact point 0,0 is rejected along with out-of-range values.
			ToastManager.getInstance().showTextToast(this,
					ResourceHelper.getInstance().getString(R.string.incorrect_coordinate_format), Toast.LENGTH_SHORT);
			return;
		}

		// Convert to 5-decimal-scaled integers
		int latAbs = (int) Math.round(Math.abs(lat) * 100000);
		int lngAbs = (int) Math.round(Math.abs(lng) * 100000);
		String latDir = lat >= 0 ? "N" : "S";
		String lngDir = lng >= 0 ? "E" : "W";

		// Update UI
		updateDirectionButton(latitudeDirectionButton, latDir);
		updateDirectionButton(longitudeDirectionButton, lngDir);
		// The last argument is 0 for latitude and 1 for longitude, the same pairing used in
		// initViews and getHemisphereLetter.
		latitudeText.setText(navEngine.formatCoordinatePadded(latAbs, false, 0));
		longitudeText.setText(navEngine.formatCoordinatePadded(lngAbs, false, 1));
		if (inputMethod != null) {
			// Sets the same candidate state as onClose before submitting.
			inputMethod.setCandidateState(8);
		}

		// Immediately jump to map
		applyCoordinates();
	}

	/**
	 * Parse a single coordinate token given in degrees, degrees and minutes,
	 * or degrees, minutes and seconds, with an optional direction letter or
	 * Chinese direction character.
	 */
	private CoordinatePart parseCoordinatePart(String token) {
		// Direction comes from a letter or the Chinese character for north, south, east or west.
		// An E or W check runs after the N or S check, so it overrides it. S and W make the sign
		// negative.
		String upper = token.toUpperCase();
		CoordinatePart p = new CoordinatePart();
		p.direction = 0;
		double sign = 1.0;

		// Detect direction keywords
		if (upper.contains("N") || upper.contains("北")) {
			p.direction = 1;
			sign = 1.0;
		} else if (upper.contains("S") || upper.contains("南")) {
			p.direction = 1;
			sign = -1.0;
		}
		if (upper.contains("E") || upper.contains("東")) {
			p.direction = 2;
		} else if (upper.contains("W") || upper.contains("西")) {
			p.direction = 2;
			sign = -1.0;
		}
		// A minus sign without a direction keyword makes the value negative
		if (p.direction == 0 && upper.contains("-")) {
			sign = -1.0;
		}

		// Extract all numeric values
		Pattern numberPattern = Pattern.compile("([0-9]*\\.?[0-9]+)");
		Matcher matcher = numberPattern.matcher(token);
		ArrayList<Double> numbers = new ArrayList<Double>();
		while (matcher.find()) {
			try {
				numbers.add(Double.parseDouble(matcher.group(1)));
			} catch (Exception e) {
				// skip
			}
		}

		// No digits means no usable value, and the caller turns the null into a format-error
		// toast.
		if (numbers.isEmpty()) {
			return null;
		}

		double value;
		// Up to three numbers are read as degrees, minutes and seconds, and any beyond the third
		// are ignored. For example, 39, 54, 27 gives 39 + 0.9 + 0.0075 = 39.9075.
		if (numbers.size() >= 3) {
			value = numbers.get(0) + numbers.get(1) / 60.0 + numbers.get(2) / 3600.0;
		} else if (numbers.size() >= 2) {
			value = numbers.get(0) + numbers.get(1) / 60.0;
		} else {
			value = numbers.get(0);
		}

		p.value = value * sign;
		return p;
	}

	/**
	 * Initialize views.
	 */
	private void initViews() {
		// The raw integers from the car position go straight to getHemisphereLetter and
		// formatCoordinatePadded, without any scaling here.
		navEngine.getNaviEngine().GetCurrentCarPos(longitudePointer,
				latitudePointer);
		int longitude = longitudePointer.get();
		int latitude = latitudePointer.get();

		latitudeText = (EditText) findViewById(R.id.coordinate_latitude_number);
		latitudeText.setLongClickable(false);
		latitudeDirectionButton = (ImageButton) findViewById(R.id.coordinate_latitude_direction);
		// Setting the tag here matters because applyCoordinates calls getTag().toString() on both
		// buttons and would fail on a missing tag.
		updateDirectionButton(latitudeDirectionButton,
				navEngine.getHemisphereLetter(latitude, 0));
		latitudeDirectionButton
				.setOnClickListener(directionClickListener);

		longitudeText = (EditText) findViewById(R.id.coordinate_longitude_number);
		longitudeText.setLongClickable(false);
		longitudeDirectionButton = (ImageButton) findViewById(R.id.coordinate_longitude_direction);
		updateDirectionButton(longitudeDirectionButton,
				navEngine.getHemisphereLetter(longitude, 1));
		longitudeDirectionButton
				.setOnClickListener(directionClickListener);

		// When the engine flags the car position, both fields show zero instead of the real value.
		if (navEngine.getDbFinder().IsCoordinateShownIllegal(longitude, latitude)) {
			latitudeText.setText(navEngine.formatCoordinatePadded(0, false, 0));
			longitudeText.setText(navEngine.formatCoordinatePadded(0, false, 1));
		} else {
			latitudeText.setText(navEngine.formatCoordinatePadded(latitude, false, 0));
			longitudeText.setText(navEngine.formatCoordinatePadded(longitude, false, 1));
		}

		Button importButton = (Button) findViewById(R.id.btn_import_clipboard);
		importButton.setText(ResourceHelper.getInstance().getString(R.string.import_from_clipboard));
		importButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				importFromClipboard();
			}
		});

		// Keep the system soft keyboard away; the app's own keyboard is used
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}

	/**
	 * Apply coordinates.
	 */
	private void applyCoordinates() {
		// Parses each field's text back to an unsigned integer, and a negative result means the
		// text could not be read. Longitude is checked first, so only the first bad field is
		// reported.
		String longitudeString = longitudeText.getText().toString();
		String latitudeString = latitudeText.getText().toString();
		String longitudeDirection = longitudeDirectionButton.getTag().toString();
		String latitudeDirection = latitudeDirectionButton.getTag().toString();
		int longitude = navEngine.parseCoordinate(longitudeString, 1);
		int latitude = navEngine.parseCoordinate(latitudeString, 0);
		if (longitude < 0) {
			ToastManager.getInstance().showResToastWithDuration(this,
					R.string.wrong_longitude_format, Toast.LENGTH_LONG);
			return;
		}
		if (latitude < 0) {
			ToastManager.getInstance().showResToastWithDuration(this,
					R.string.wrong_latitude_format, Toast.LENGTH_LONG);
			return;
		}
		// Signs come only from the button tags; the field text itself never holds a minus.
		if (longitudeDirection.equals("W")) {
			longitude = -longitude;
		}
		if (latitudeDirection.equals("S")) {
			latitude = -latitude;
		}

		// The signed point is checked again before submitting, and a flagged point shows a dialog
		// instead of opening the map.
		if (navEngine.getDbFinder().IsCoordinateShownIllegal(longitude, latitude)) {
			DialogHelper.showOneButtonTextDialog(this,
					ResourceHelper.getInstance().getString(R.string.china_alert_title),
					ResourceHelper.getInstance().getString(R.string.china_alert_context));
		} else {
			// The record name is the longitude letter and text, a space, then the latitude letter
			// and text, exactly as shown on screen.
			String name = longitudeDirection + longitudeString + " " + latitudeDirection + latitudeString;
			final PoiMarker curMarker = navEngine.findOrCreateNamedRecord(name, 5,
					longitude, latitude);
			// For status 2 or 3, the record is filled from the point and saved to history before
			// the map opens. Other statuses go straight to the map.
			if (curMarker.getStatus() == 2 || curMarker.getStatus() == 3) {
				navEngine.fillRecordFromPoint(curMarker, new Point(longitude, latitude), 5);
				navEngine.saveHistory(curMarker);
			}
			Bundle bundle = new Bundle();
			// The map screen receives only the record's id under primary_key, plus the title.
			bundle.putLong("primary_key", curMarker.getId());
			bundle.putString("map_action_bar_title", getString(R.string.coordinate));
			navigator.startActivityForTask(CoordinateActivity.this, bundle, ActivityLauncher.POLNAV_MAP_CLASS_NAME);
		}
	}

	@Override
	protected void onSetupQuickActions(QuickAction quickAction) {
		// Items get ids 0, 1 and 2 in the order they are added. formatSelectedListener saves the
		// clicked position as coordinate_format, so this order must match the stored values.
		ActionItem degreeItem = new ActionItem(0, getResources().getString(
				R.string.degree), null, ContextCompat.getDrawable(this, 2131231862));
		ActionItem minuteItem = new ActionItem(1, getResources().getString(
				R.string.minute), null, ContextCompat.getDrawable(this, 2131231862));
		ActionItem degreeMinuteSecondItem = new ActionItem(2, getResources()
				.getString(R.string.degree_minute_second), null, ContextCompat.getDrawable(this, 2131231862));

		int coordinateFormat = navEngine.getConfigInt(navEngine.findConfig("coordinate_format"), 0);
		// A stored value outside 0 to 2 leaves no item marked.
		switch (coordinateFormat) {
		case 0:
			degreeItem.setSelected(true);
			break;
		case 1:
			minuteItem.setSelected(true);
			break;
		case 2:
			degreeMinuteSecondItem.setSelected(true);
			break;
		}
		quickAction.addActionItem(degreeItem);
		quickAction.addActionItem(minuteItem);
		quickAction.addActionItem(degreeMinuteSecondItem);
		quickAction.setOnActionItemClickListener(formatSelectedListener);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// inputMethod is null when onCreate skipped setup, so every use of it is guarded.
		if (inputMethod != null) {
			inputMethod.restartTimer();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The keyboard is created only on a fresh start with the application ready. Otherwise
		// inputMethod stays null, which is why the other callbacks check it.
		if (savedInstanceState == null && application.isReady()) {
			setContentView(R.layout.coordinate_activity);
			setTitleResource(R.string.coordinate);
			initViews();
			// The keyboard is a number-type free input, and it reports keys, done and close
			// through ActionListener.
			InputVariable inputVariable = new InputVariable(null, FreeInput.numberClassName, true);
			inputMethod = new FreeInputMethod(this, inputVariable);
			inputMethod.setKbActionListener(new ActionListener());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (inputMethod != null) {
			inputMethod.setCandidateState(0);
		}
	}

	/**
	 * Turns keyboard events into edits of whichever coordinate field has focus. Digits overwrite
	 * in place and backspace writes a zero, so the field length and its separators never change.
	 */
	private class ActionListener implements InputVariable.KBActionListener {

		private void deleteDigitBefore(EditText ed, int start) {
			Editable editable = ed.getEditableText();
			// At position 0 there is nothing to the left, so backspace does nothing.
			if (start <= 0) {
				return;
			}
			// Recursion walks left over separators to the nearest digit. With "39.9" and the
			// cursor after the dot, the 9 before the dot becomes 0, giving "30.9".
			int off = start - 1;
			if (Character.isDigit(editable.charAt(off))) {
				ed.setSelection(off);
				editable.delete(off, start);
				editable.insert(ed.getSelectionStart(), "0");
				ed.setSelection(ed.getSelectionStart() - 1);
			} else {
				deleteDigitBefore(ed, off);
			}
		}

		private void replaceDigitAfter(EditText ed, int start, int value) {
			Editable editable = ed.getEditableText();
			// Past the end there is no digit left to overwrite, so the key is ignored.
			if (start >= editable.length()) {
				return;
			}
			if (Character.isDigit(editable.charAt(start))) {
				int off = start + 1;
				// value is a character code, so subtracting ASCII_ZERO turns '5' (53) into 5
				// before it replaces the digit.
				editable.replace(start, off, String.valueOf(value - ASCII_ZERO));
				// Moves the cursor to the next digit, jumping one separator when needed. For
				// "39.9" with the cursor at 1, typing 5 gives "35.9" and moves the cursor to 3,
				// past the dot. Near the end, the cursor stays on the last character.
				if (off < editable.length() && Character.isDigit(editable.charAt(off))) {
					ed.setSelection(off);
				} else {
					off = start + 2;
					if (off >= editable.length()) {
						ed.setSelection(editable.length() - 1);
					} else {
						ed.setSelection(off);
					}
				}
			} else {
				replaceDigitAfter(ed, start + 1, value);
			}
		}

		private void handleDigitKey(EditText ed, int value) {
			if (ed == null) {
				return;
			}

			int start = ed.getSelectionStart();
			// 8 is the backspace character
			if (value == 8) {
				// Backspace and digits both go through the same fixed-width editing, starting from
				// the cursor.
				deleteDigitBefore(ed, start);
			} else {
				replaceDigitAfter(ed, start, value);
			}
		}

		@Override
		public void onDone() {
			// Submits whatever is currently in the fields, then resets the candidate state to the
			// value onResume uses.
			applyCoordinates();
			if (inputMethod != null) {
				inputMethod.setCandidateState(0);
			}
		}

		@Override
		public void onClose() {
			if (inputMethod != null) {
				inputMethod.setCandidateState(8);
			}
		}

		@Override
		public void onKey(int keyCode, int[] keyCodeList) {
			EditText editText = null;
			// If neither field has focus, editText stays null and handleDigitKey ignores the key.
			// If both report focus, longitude wins.
			if (latitudeText.isFocused()) {
				editText = latitudeText;
			}
			if (longitudeText.isFocused()) {
				editText = longitudeText;
			}
			handleDigitKey(editText, keyCode);
		}
	}

	/** The direction click listener. */
	private final View.OnClickListener directionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Each press flips the hemisphere stored in the tag, N to S or back for latitude, and
			// E to W or back for longitude.
			switch (view.getId()) {
			case R.id.coordinate_latitude_direction:
				if (view.getTag().equals("N")) {
					updateDirectionButton((ImageButton) view, "S");
				} else {
					updateDirectionButton((ImageButton) view, "N");
				}
				break;
			case R.id.coordinate_longitude_direction:
				if (view.getTag().equals("E")) {
					updateDirectionButton((ImageButton) view, "W");
				} else {
					updateDirectionButton((ImageButton) view, "E");
				}
				break;
			}
		}
	};

	/** The format selected listener. */
	private final QuickAction.OnActionItemClickListener formatSelectedListener = new QuickAction.OnActionItemClickListener() {

		@Override
		public void onItemClick(QuickAction source, int pos, int actionId) {
			// The clicked item is marked and pos is saved as coordinate_format. Both fields are
			// then refilled from the current car position, which discards anything the user typed.
			ActionItem item = quickActionBar.getActionItem(pos);
			navEngine.getNaviEngine().GetCurrentCarPos(longitudePointer,
					latitudePointer);
			int longitude = longitudePointer.get();
			int latitude = latitudePointer.get();
			item.setSelected(true);
			item.setIcon(ContextCompat.getDrawable(
					CoordinateActivity.this, 2131231862));
			navEngine.setConfigValue("coordinate_format", String.valueOf(pos));
			// As in initViews, a flagged car position shows zeros in both fields.
			if (navEngine.getDbFinder().IsCoordinateShownIllegal(longitude, latitude)) {
				latitudeText.setText(navEngine.formatCoordinatePadded(0, false, 0));
				longitudeText.setText(navEngine.formatCoordinatePadded(0, false, 1));
			} else {
				latitudeText.setText(navEngine.formatCoordinatePadded(latitude, false, 0));
				longitudeText.setText(navEngine.formatCoordinatePadded(longitude, false, 1));
			}
		}
	};
}
