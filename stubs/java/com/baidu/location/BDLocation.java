// Stand-in for the Baidu location SDK (not served by any registry): wraps an android.location.Location and the android.location.Address found for it.
package com.baidu.location;

import android.location.Address;
import android.location.Location;

/**
 * The address parts are null when no address was asked for or none was found.
 */
public final class BDLocation
{
    private final Location location;
    final Address address;

    BDLocation(Location location, Address address)
    {
        this.location = location;
        this.address = address;
    }

    public double getLatitude()
    {
        return location.getLatitude();
    }

    public double getLongitude()
    {
        return location.getLongitude();
    }

    public String getCountry()
    {
        return address != null ? address.getCountryName() : null;
    }

    public String getProvince()
    {
        return address != null ? address.getAdminArea() : null;
    }

    public String getCity()
    {
        if (address == null)
        {
            return null;
        }
        return address.getLocality() != null ? address.getLocality() : address.getSubAdminArea();
    }

    public String getDistrict()
    {
        return address != null ? address.getSubLocality() : null;
    }

    public String getAddrStr()
    {
        return address != null && address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
    }
}
