/*
 * Finds the IPv4 address of a non-VPN Wi-Fi or Ethernet network, derives that subnet's broadcast
 * address, and takes a Wi-Fi multicast lock. broadcastAddress relies on localIpv4 to pick the
 * address, then does the subnet math itself.
 */
package com.renrivio.haku_x.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import java.net.Inet4Address

object Network {
    /** The Wi-Fi/Ethernet network's ipv4 broadcast address with its prefix length
     *  ("192.168.1.255/24"), or null. VPN transports are skipped. */
    fun broadcastAddress(context: Context): String? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val address = localIpv4(cm) ?: return null
        // The inner byte array has four entries, because localIpv4 only returns Inet4Address link
        // addresses.
        val ip = address.address.address
        val bits = address.prefixLength.coerceIn(0, 32)
        // Host-part mask; /32 is special-cased because shifting by 32 on the JVM is taken mod 32,
        // so -1 ushr 32 would give all ones instead of zero.
        val mask = if (bits == 32) 0 else -1 ushr bits
        val ipInt = ((ip[0].toInt() and 255) shl 24) or ((ip[1].toInt() and 255) shl 16) or
            ((ip[2].toInt() and 255) shl 8) or (ip[3].toInt() and 255)
        val bcast = ipInt or mask
        return "${(bcast ushr 24) and 255}.${(bcast ushr 16) and 255}." +
            "${(bcast ushr 8) and 255}.${bcast and 255}/$bits"
    }

    /** First ipv4 link address on a non-VPN Wi-Fi or Ethernet network, active network first. */
    fun localIpv4(cm: ConnectivityManager): LinkAddress? =
        (listOfNotNull(cm.activeNetwork) + cm.allNetworks).asSequence()
            .filter { net ->
                val caps = cm.getNetworkCapabilities(net) ?: return@filter false
                // The VPN test comes first, so a VPN that also reports a Wi-Fi transport is still
                // excluded.
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            }
            .mapNotNull { net ->
                cm.getLinkProperties(net)?.linkAddresses?.firstOrNull { it.address is Inet4Address }
            }
            .firstOrNull()

    /** Acquires a non-reference-counted Wi-Fi multicast lock, or returns null. */
    fun multicastLock(context: Context): WifiManager.MulticastLock? {
        val wifi = context.applicationContext
            .getSystemService(WifiManager::class.java) ?: return null
        // The caller holds the returned lock and must release it; the lock stays held until then.
        return wifi.createMulticastLock("hakuX system link")
            ?.apply { setReferenceCounted(false); acquire() }
    }
}
