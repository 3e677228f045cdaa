package ru.cyvavo.together.events.locality;

import android.location.Location;

import java.util.ArrayList;

/**
 * Event with three separate forms: a locality plus Location, a list of address strings, or an
 * error code. Whichever constructor runs, the other fields keep their defaults.
 */
public class LocalityEvent {

    /**
     * Error code for the third form; the other forms leave errorCode at 0.
     */
    public static final int ERROR_LOCALITY_SWITCH_ON_GPS = 333;

    private String locality;
    private Location location;
    private ArrayList<String> addresses;
    private int errorCode;

    public LocalityEvent (String locality, Location location) {
        this.locality = locality;
        this.location = location;
    }

    /**
     * Locality and location stay null here, and getAddresses returns this same list object, since
     * it is stored without copying.
     */
    public LocalityEvent (ArrayList<String> addresses) {
        this.addresses = addresses;
    }

    public LocalityEvent (int errorCode) {
        this.errorCode = errorCode;
    }

    public String getLocality () {
        return locality;
    }

    public Location getLocation () {
        return location;
    }

    public ArrayList<String> getAddresses () {
        return addresses;
    }

    public int getErrorCode () {
        return errorCode;
    }
}
