/*
 * Stands in for the device's Geocoder under Robolectric, so code that turns coordinates into a
 * place name gets one fixed street address in tests.
 */
package zalnebex.com.alarmtimer;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoding service, which Robolectric leaves empty: every place is on Harbour Road.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    /**
     * maxResults is ignored: the list always holds exactly one address, which carries back the
     * coordinates that were asked for.
     */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, "1 Harbour Road");
        address.setAddressLine(1, "Example Town");
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return Collections.singletonList(address);
    }
}
