// Stand-in for the Baidu map SDK (not served by any registry): reverse geocodes with android.location.Geocoder through LocationClient.
package com.baidu.mapapi.search.geocode;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

/**
 * Uses the Geocoder of the last LocationClient made: before any, every search is RESULT_NOT_FOUND.
 * Results come on the main thread.
 */
public final class GeoCoder
{
    private OnGetGeoCoderResultListener listener;

    private GeoCoder()
    {
    }

    public static GeoCoder newInstance()
    {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener)
    {
        this.listener = listener;
    }

    public void reverseGeoCode(ReverseGeoCodeOption option)
    {
        LocationClient.reverseGeocode(option.location.latitude, option.location.longitude, new BDLocationListener()
        {
            @Override
            public void onReceiveLocation(BDLocation found)
            {
                if (listener != null)
                {
                    listener.onGetReverseGeoCodeResult(new ReverseGeoCodeResult(found));
                }
            }
        });
    }
}
