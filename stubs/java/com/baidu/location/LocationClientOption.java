// Stand-in for the Baidu location SDK (not served by any registry): the options LocationClient reads.
package com.baidu.location;

/**
 * Only openGps and needAddress change what LocationClient does. The other setters are accepted and
 * ignored: there is no timeout, product name or coordinate conversion (fixes stay in the providers'
 * WGS84 coordinates, whatever setCoorType asks for).
 */
public final class LocationClientOption
{
    public enum LocationMode
    {
        Hight_Accuracy
    }

    boolean openGps;
    boolean needAddress;

    public void setOpenGps(boolean openGps)
    {
        this.openGps = openGps;
    }

    public void setLocationMode(LocationMode mode)
    {
    }

    public void setIsNeedAddress(boolean needAddress)
    {
        this.needAddress = needAddress;
    }

    public void setTimeOut(int timeOut)
    {
    }

    public void setProdName(String prodName)
    {
    }

    public void setCoorType(String coorType)
    {
    }
}
