// Stand-in for the MAA accelerator SDK's com.mato.sdk.proxy.Proxy (not served by any registry): gives no proxy address, so HttpManger connects directly.
package com.mato.sdk.proxy;

public final class Proxy
{
    private Proxy()
    {
    }

    /**
     * Always null: there is no accelerator proxy to route through.
     */
    public static Address getAddress()
    {
        return null;
    }

    public interface Address
    {
        String getHost();

        int getPort();
    }
}
