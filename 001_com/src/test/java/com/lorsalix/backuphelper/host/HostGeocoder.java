package com.lorsalix.backuphelper.host;

import android.location.Address;
import android.location.Geocoder;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device's geocoding service (a phone's location provider gives it; the host
 * has none): a plain stand-in that names a place by its coordinates, one address a request.
 */
@Implements(Geocoder.class)
public class HostGeocoder {

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setAddressLine(0, String.format(Locale.ENGLISH, "Near %.4f, %.4f", latitude, longitude));
        return Collections.singletonList(address);
    }
}
