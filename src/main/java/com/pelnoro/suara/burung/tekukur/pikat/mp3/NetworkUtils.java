package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtils
{
    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isOnline()
    {
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while ((interfaces != null) && interfaces.hasMoreElements())
            {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                {
                    return true;
                }
            }
        }
        catch (SocketException e)
        {
            // The interfaces cannot be read, so the device counts as offline
        }
        return false;
    }
}
