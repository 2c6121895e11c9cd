// Stand-in for the Baidu map SDK (not served by any registry): a reverse geocode result built from an android.location.Address.
package com.baidu.mapapi.search.geocode;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult
{
    public static class AddressComponent
    {
        public String province;
        public String city;
        public String district;
    }

    private final AddressComponent addressDetail;

    /**
     * found: the point with the address found, or null for none (RESULT_NOT_FOUND, no detail).
     */
    ReverseGeoCodeResult(BDLocation found)
    {
        if (found == null)
        {
            error = ERRORNO.RESULT_NOT_FOUND;
            addressDetail = null;
        }
        else
        {
            error = ERRORNO.NO_ERROR;
            addressDetail = new AddressComponent();
            addressDetail.province = found.getProvince();
            addressDetail.city = found.getCity();
            addressDetail.district = found.getDistrict();
        }
    }

    public AddressComponent getAddressDetail()
    {
        return addressDetail;
    }
}
