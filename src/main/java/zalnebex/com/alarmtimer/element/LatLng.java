/*
 * Holds a latitude and longitude as boxed Doubles that may be null; the constructor takes latitude
 * first.
 */
package zalnebex.com.alarmtimer.element;

public class LatLng {

    public Double mLongitude;
    public Double mLatitude;

    public LatLng(Double latitude, Double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }
}
