// Stand-in for the Baidu location SDK (not served by any registry): hands on to android.location.LocationManager and android.location.Geocoder.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Locates through the device's own providers: GPS when the option opens it, and network. Listeners
 * are called on the main thread, and only while the client is started. With no fix at all nothing
 * is delivered.
 */
public final class LocationClient
{
    private static final String TAG = "LocationClient";

    /**
     * Application context of the last client made, and one Geocoder for it, shared with GeoCoder
     * (whose newInstance() has no Context).
     */
    private static Context appContext;
    private static Geocoder geocoder;

    private final Context context;
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    /**
     * Counts start() calls, so that a fix still being geocoded when the client stops is dropped.
     */
    private int session;

    private final LocationListener updates = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }

        @Override
        public void onProviderEnabled(String provider)
        {
        }

        @Override
        public void onProviderDisabled(String provider)
        {
        }
    };

    public LocationClient(Context context)
    {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.context = app;
        synchronized (LocationClient.class)
        {
            if (appContext != app)
            {
                appContext = app;
                geocoder = new Geocoder(app);
            }
        }
    }

    public void registerLocationListener(BDLocationListener listener)
    {
        if (listener != null && !listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    public void setLocOption(LocationClientOption option)
    {
        if (option != null)
        {
            this.option = option;
        }
    }

    public boolean isStarted()
    {
        return started;
    }

    /**
     * Requests updates on the main looper and delivers the last known fix, if any.
     */
    public void start()
    {
        if (started)
        {
            return;
        }
        started = true;
        session++;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : providers(manager))
        {
            try
            {
                manager.requestLocationUpdates(provider, 1000, 0, updates, Looper.getMainLooper());
            }
            catch (RuntimeException e)
            {
                // SecurityException without the location permissions.
                Log.w(TAG, "no updates from " + provider, e);
            }
        }
        requestLocation();
    }

    /**
     * Delivers the newest last known fix of the providers again. Does nothing while stopped.
     */
    public void requestLocation()
    {
        if (!started)
        {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : providers(manager))
        {
            try
            {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (newest == null || last.getTime() > newest.getTime()))
                {
                    newest = last;
                }
            }
            catch (RuntimeException e)
            {
                Log.w(TAG, "no last fix from " + provider, e);
            }
        }
        if (newest != null)
        {
            deliver(newest);
        }
    }

    public void stop()
    {
        if (!started)
        {
            return;
        }
        started = false;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null)
        {
            manager.removeUpdates(updates);
        }
    }

    private List<String> providers(LocationManager manager)
    {
        List<String> wanted = new ArrayList<String>();
        if (manager == null)
        {
            return wanted;
        }
        // Asking a provider the device does not have throws, e.g. GPS on a TV box.
        List<String> present = manager.getAllProviders();
        if (option.openGps && present.contains(LocationManager.GPS_PROVIDER))
        {
            wanted.add(LocationManager.GPS_PROVIDER);
        }
        if (present.contains(LocationManager.NETWORK_PROVIDER))
        {
            wanted.add(LocationManager.NETWORK_PROVIDER);
        }
        return wanted;
    }

    private void deliver(final Location fix)
    {
        final int current = session;
        if (option.needAddress)
        {
            reverseGeocode(fix.getLatitude(), fix.getLongitude(), new BDLocationListener()
            {
                @Override
                public void onReceiveLocation(BDLocation found)
                {
                    dispatch(new BDLocation(fix, found != null ? found.address : null), current);
                }
            });
        }
        else
        {
            final BDLocation location = new BDLocation(fix, null);
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    dispatch(location, current);
                }
            });
        }
    }

    private void dispatch(BDLocation location, int fromSession)
    {
        if (!started || fromSession != session)
        {
            return;
        }
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners))
        {
            listener.onReceiveLocation(location);
        }
    }

    /**
     * The Geocoder that both this client and GeoCoder use, made for the application context of the
     * last LocationClient; null before the first one. Stand-in plumbing, not an SDK member: under
     * Robolectric it is the instance whose shadow holds the addresses to answer with.
     */
    public static synchronized Geocoder getGeocoder()
    {
        return geocoder;
    }

    /**
     * Reverse geocodes with getGeocoder() and calls listener on the main thread with a BDLocation at
     * that point carrying the first address found, or with null when none was found. Stand-in
     * plumbing shared with GeoCoder, not an SDK member.
     */
    public static void reverseGeocode(final double latitude, final double longitude, final BDLocationListener listener)
    {
        final Geocoder coder = getGeocoder();
        if (coder == null || !Geocoder.isPresent())
        {
            post(listener, latitude, longitude, null);
            return;
        }
        if (Build.VERSION.SDK_INT >= 33)
        {
            // Answers off the calling thread on a device, synchronously under Robolectric.
            try
            {
                coder.getFromLocation(latitude, longitude, 1, new Geocoder.GeocodeListener()
                {
                    @Override
                    public void onGeocode(List<Address> addresses)
                    {
                        post(listener, latitude, longitude, addresses.isEmpty() ? null : addresses.get(0));
                    }

                    @Override
                    public void onError(String errorMessage)
                    {
                        Log.w(TAG, "reverse geocode failed: " + errorMessage);
                        post(listener, latitude, longitude, null);
                    }
                });
            }
            catch (Exception e)
            {
                Log.w(TAG, "reverse geocode failed", e);
                post(listener, latitude, longitude, null);
            }
            return;
        }
        // The older blocking call, kept off the calling thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Address address = null;
                try
                {
                    List<Address> addresses = coder.getFromLocation(latitude, longitude, 1);
                    if (addresses != null && !addresses.isEmpty())
                    {
                        address = addresses.get(0);
                    }
                }
                catch (Exception e)
                {
                    Log.w(TAG, "reverse geocode failed", e);
                }
                post(listener, latitude, longitude, address);
            }
        }, "reverse-geocode").start();
    }

    private static void post(final BDLocationListener listener, double latitude, double longitude, Address address)
    {
        Location point = new Location("");
        point.setLatitude(latitude);
        point.setLongitude(longitude);
        final BDLocation found = address != null ? new BDLocation(point, address) : null;
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onReceiveLocation(found);
            }
        });
    }
}
