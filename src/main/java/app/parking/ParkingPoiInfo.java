/*
 * Holds one parking place's names, coordinates, contact details and availability, and builds a
 * styled multi-line text for display. The three constructors take different inputs: the one with a
 * Context fills the contact fields, using a "- -" placeholder for missing ones, and builds a
 * three-line text, while the others set only names, coordinates and availability or a note.
 * updateParkingInfo later reads a key-value map keyed by the public key constants and rebuilds the
 * whole text with open state, availability, hours, fare, type and contact lines. For any non-null
 * map it reads the stored Context, which only the first constructor sets.
 */
package app.parking;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import androidx.core.content.ContextCompat;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.util.AppLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class ParkingPoiInfo {
    /**
     * Position number passed in by the caller; stays NO_VALUE for objects from the third
     * constructor.
     */
    private int index = NO_VALUE;
    private static final String TAG = "a";
    private String name = "";
    private int longitude = 0; //long "navigation" point
    private int latitude = 0; //lat "navigation" point
    /**
     * NO_VALUE means the count is unknown; it is then shown as the placeholder.
     */
    private int available = NO_VALUE; //Available parking lots
    /**
     * Map from the last setParkingInfo or updateParkingInfo call; null until one of them runs.
     */
    private Map<String, String> parkingInfo = null;
    /**
     * Built by the Context constructor and rebuilt by updateParkingInfo; null for objects from the
     * other two constructors until an update.
     */
    private SpannableStringBuilder infoText = null;

    private int mapLongitude = 0; //long "map" point
    private int mapLatitude = 0; //lat "map" point
    /**
     * Filled only by the third constructor, from its validArea argument.
     */
    private String note = "";
    private Polnav6.sdkPOIId poiId = null;

    // Begin POI info fields
    private String displayName = "";
    private int displayLongitude = 0;
    private int displayLatitude = 0;
    private boolean favorite = false;
    /**
     * Shown wherever a value is missing; hasPhoneNumber and the open-hours check compare against
     * this exact text.
     */
    private final String placeholder = "- -";
    private String phoneNumber = placeholder;
    private String address = placeholder;
    private String distance = placeholder;
    /**
     * Set only by the first constructor; every string and color lookup in updateParkingInfo goes
     * through it.
     */
    private Context context = null;

    //Keys identifying the parking data
    public static final String INDEX_KEY = "index"; //For number
    public static final String NAME_KEY = "name"; //For name
    public static final String LNG_KEY = "lng"; //For longitude navigation
    public static final String LAT_KEY = "lat"; //For latitude navigation
    /**
     * Read by updateParkingInfo together with TOTAL_KEY; both values must parse as decimal
     * integers there.
     */
    public static final String AVAIL_KEY = "avail";
    public static final String ADDRESS_KEY = "address";
    public static final String TYPE_KEY = "type";
    public static final String FARE_KEY = "fare";
    public static final String PHONE_KEY = "phone";
    public static final String TOTAL_KEY = "total";
    public static final String OPEN_HOURS_KEY = "openHours";

    /**
     * Marks an unset index or an unknown number of free lots.
     */
    public static final int NO_VALUE = -1;

    public ParkingPoiInfo(Context context, int index, Polnav6.sdkPOIId poiId, String name, String displayName, int displayLongitude, int displayLatitude,
                          int longitude, int latitude, String phoneNumber, String address, String distance, boolean isFavorite) {
        this.context = context;
        this.index = index;
        this.poiId = poiId;
        this.name = name;
        this.displayName = displayName;
        this.displayLongitude = displayLongitude;
        this.displayLatitude = displayLatitude;
        this.longitude = longitude;
        this.latitude = latitude;
        this.favorite = isFavorite;

        // Null or empty arguments keep the placeholder, so hasPhoneNumber stays false for a
        // missing phone.
        if (phoneNumber != null && !phoneNumber.isEmpty())
            this.phoneNumber = phoneNumber;
        if (address != null && !address.isEmpty())
            this.address = address;
        if (distance != null && !distance.isEmpty())
            this.distance = distance;

        // Uses the fields after placeholder substitution, not the raw arguments, so each of the
        // three lines always has a value.
        String infoString = String.format(context.getString(R.string.nearby_parking_poi_info_address), this.address)
                + '\n' + String.format(context.getString(R.string.nearby_parking_poi_info_phone_number), this.phoneNumber)
                + '\n' + String.format(context.getString(R.string.nearby_parking_poi_info_destination_distance), this.distance);
        this.infoText = new SpannableStringBuilder(infoString);

        AppLogger.debug2(TAG, "index:"+ index + " name:" + name + ", displayName:" + displayName + ", displayLongitude:" + displayLongitude + ", displayLatitude:" + displayLatitude + ", longitude:" + longitude + ", latitude:" + latitude
                    + ", phoneNumder:" + phoneNumber + ", isFavorite:" + isFavorite + ", address:" + address + ", distance:" + distance);
    }


    public ParkingPoiInfo(int index, Polnav6.sdkPOIId poiId, String name, int longitude, int latitude, int avail) {
        this.index = index;
        this.poiId = poiId;
        this.name = name;
        this.longitude = longitude;
        this.latitude = latitude;
        this.available = avail;

        // With no separate map point given, the map position is the navigation position.
        this.mapLongitude = this.longitude;
        this.mapLatitude = this.latitude;
    }

    public ParkingPoiInfo(String name, int longitude, int latitude, int mapLongitude, int mapLatitude, String validArea, String distance) {
        this.name = name;
        this.longitude = longitude;
        this.latitude = latitude;
        this.mapLongitude = mapLongitude;
        this.mapLatitude = mapLatitude;
        // Stored as given, without the placeholder substitution the first constructor does.
        this.distance = distance;
        this.note = validArea;
    }

    /**
     * Both display coordinates must be nonzero; the second and third constructors never set them,
     * so their objects report false.
     */
    public boolean hasDisplayPosition() {
        if (displayLongitude != 0 && displayLatitude != 0)
            return true;
        else
            return false;
    }

    public boolean hasPhoneNumber() {
        // False for null, empty, or the placeholder text.
        if (phoneNumber != null && !phoneNumber.isEmpty() && !phoneNumber.equals(placeholder))
            return true;
        return false;
    }

    /*
     * Getters and Setters
     */
    public int getAvailable() {
        return available;
    }

    public String getNote() {
        return note;
    }

    public SpannableStringBuilder getInfoText() {
        return infoText;
    }

    public Map<String, String> getParkingInfo() {
        return parkingInfo;
    }

    public int getDisplayLatitude() {
        return displayLatitude;
    }

    public int getDisplayLongitude() {
        return displayLongitude;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDistance() {
        return distance;
    }

    public int getIndex() {
        return index;
    }

    public int getLatitude() {
        return latitude;
    }

    public int getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public int getMapLatitude() {
        return mapLatitude;
    }

    public int getMapLongitude() {
        return mapLongitude;
    }

    public Polnav6.sdkPOIId getPoiId() {
        return poiId;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setAvailable(int available) {
        this.available = available;
    }

    /**
     * Only stores the map; unlike updateParkingInfo it leaves the available count and the display
     * text unchanged.
     */
    public void setParkingInfo(Map<String, String> parkingInfo) {
        this.parkingInfo = parkingInfo;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Rebuilds infoText from scratch in a fixed order: optional open/closed status, availability,
     * open hours, fare, type, address, phone and distance, one per line.
     */
    public void updateParkingInfo(Map<String, String> parkingInfo) {
        this.parkingInfo = parkingInfo;
        // A null map clears the stored map but keeps the previous count and text.
        if (parkingInfo == null) return;
        // Integer.valueOf throws NumberFormatException when the value is absent or not a decimal
        // integer, so avail and total must both be present.
        available = Integer.valueOf(parkingInfo.get(AVAIL_KEY));
        int total = Integer.valueOf(parkingInfo.get(TOTAL_KEY));
        String openHours = parkingInfo.get(OPEN_HOURS_KEY);
        String fare = parkingInfo.get(FARE_KEY);
        String type = parkingInfo.get(TYPE_KEY);
        String address = parkingInfo.get(ADDRESS_KEY);
        String phoneNumber = parkingInfo.get(PHONE_KEY);

        // For example avail -1 with total 50 gives the text "- -/50".
        String availStr = available != NO_VALUE ? String.valueOf(available) : placeholder;
        openHours = (openHours == null || openHours.isEmpty()) ? placeholder : openHours;
        fare = (fare == null || fare.isEmpty()) ? placeholder : fare;
        type = (type == null || type.isEmpty()) ? placeholder : type;
        // A missing address or phone keeps the current value, which may be the constructor's value
        // or the placeholder.
        this.address = (address == null || address.isEmpty()) ? this.address : address;
        this.phoneNumber = (phoneNumber == null || phoneNumber.isEmpty()) ? this.phoneNumber : phoneNumber;

        SpannableStringBuilder infoBuilder = new SpannableStringBuilder();
        //Available info
        String availInfo = String.format(context.getString(R.string.nearby_parking_poi_info_avail), availStr + '/' + total);
        SpannableString availSpannable = new SpannableString(availInfo);
        // The bold span ends at this slash and starts availStr.length() before it; with availStr
        // "12" in "Free: 12/50" the slash is at 8, so characters 6 to 8, "12", turn bold. This
        // holds while the template has no slash after the value.
        int slashIndex = availInfo.lastIndexOf("/");
        int avalLength = availStr.length();
        int slashAvailIndex = slashIndex - avalLength;
        availSpannable.setSpan(new StyleSpan(Typeface.BOLD), slashAvailIndex, slashIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        infoBuilder.append(availSpannable).append("\n");

        //Open time string
        boolean isFormatValid = false;
        // The placeholder was substituted for null or empty hours above, so this branch runs only
        // for real text.
        if (!openHours.isEmpty() && !openHours.equals("- -")) {
            // Exactly one "~" is expected, as in "08:00:00~22:00:00"; any other split count falls
            // through to the raw-text line below.
            String[] hours = openHours.split("~");
            if (hours.length == 2) {
                String openTxt = hours[0];
                String closeTxt = hours[1];

                try {
                    // The current time and both parsed times use GMT+8, so the comparisons are
                    // made in one zone.
                    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
                    c.setTimeInMillis(System.currentTimeMillis());

                    //Open hours
                    timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                    Date openTime = timeFormat.parse(openTxt);
                    Date closeTime = timeFormat.parse(closeTxt);

                    Calendar openCal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
                    openCal.setTime(openTime);
                    // Keeps the parsed hour, minute and second but moves them onto today's date so
                    // they compare with now.
                    openCal.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

                    Calendar closeCal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
                    closeCal.setTime(closeTime);
                    closeCal.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

                    int openState;
                    String openString;
                    // The place counts as open when now is between open and close, both ends
                    // included. A close time not after the open time means the hours run past
                    // midnight.
                    boolean closed = closeCal.after(openCal)
                            ? (c.before(openCal) || c.after(closeCal))
                            : (c.before(openCal) && c.after(closeCal));
                    // Example "22:00:00~06:00:00" at 23:00: close is not after open, and 23:00 is
                    // not before 22:00, so open; at 12:00 it is both before 22:00 and after 06:00,
                    // so closed. Equal times such as "00:00:00~00:00:00" can never satisfy both,
                    // so they count as open all day.
                    if (closed) {
                        openString = context.getString(R.string.nearby_parking_poi_info_not_open);
                        openState = ContextCompat.getColor(context, R.color.nearby_parking_poi_info_not_open); //Close
                    } else {
                        openString = context.getString(R.string.nearby_parking_poi_info_open);
                        openState = ContextCompat.getColor(context, R.color.nearby_parking_poi_info_open);
                    }

                    // Set only once both times parsed, which stops the raw-text fallback below.
                    isFormatValid = true;
                    infoBuilder.append(String.format(context.getString(R.string.nearby_parking_poi_info_open_time), openHours));
                    infoBuilder.append("\n");

                    SpannableString openTimeString = new SpannableString(openString);
                    openTimeString.setSpan(new ForegroundColorSpan(openState), 0, openString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    // The newline goes in first, then the status is inserted in front of it, so
                    // the colored status becomes the first line, above availability.
                    infoBuilder.insert(0, "\n");
                    infoBuilder.insert(0, openTimeString);

                } catch (ParseException pe) {
                }
            }
            // Reached when the split did not give two parts or parsing threw; the hours are then
            // shown unchanged.
            if (!isFormatValid) {
                AppLogger.debug2(TAG, "Unrecognized format:" + openHours);
                infoBuilder.append(String.format(context.getString(R.string.nearby_parking_poi_info_open_time), openHours));
                infoBuilder.append("\n");
            }
        } else {
            // No usable hours, so the line shows the placeholder.
            infoBuilder.append(String.format(context.getString(R.string.nearby_parking_poi_info_open_time), placeholder));
            infoBuilder.append("\n");
        }

        //Fee string
        String fareString = String.format(context.getString(R.string.nearby_parking_poi_info_fee), fare);
        infoBuilder.append(fareString);
        infoBuilder.append("\n");

        //Type
        String typeString = String.format(context.getString(R.string.nearby_parking_poi_info_type), type);
        infoBuilder.append(typeString);
        infoBuilder.append("\n");

        //Address
        String addressString = String.format(context.getString(R.string.nearby_parking_poi_info_address), this.address);
        //Phone number
        String phoneString = String.format(context.getString(R.string.nearby_parking_poi_info_phone_number), this.phoneNumber);
        //Distance
        String distanceString = String.format(context.getString(R.string.nearby_parking_poi_info_destination_distance), distance);

        // The distance is not read from the map; it keeps the constructor's value.
        infoBuilder.append(addressString);
        infoBuilder.append("\n");
        infoBuilder.append(phoneString);
        infoBuilder.append("\n");
        // The last line has no trailing newline.
        infoBuilder.append(distanceString);
        this.infoText = infoBuilder;
    }

    /**
     * Initialized with the other fields before any constructor body runs, so it is ready when
     * updateParkingInfo uses it; its zone is set again to GMT+8 before each parse.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
}
