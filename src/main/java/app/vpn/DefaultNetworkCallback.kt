/*
 * Each of the three callbacks funnels into update, which passes SingBoxMobileCore only the detail
 * that event carried (capabilities or link properties, with null for the other, and neither for
 * onAvailable). The latch is counted down only after that call, so a thread waiting on it resumes
 * once the first report has gone through.
 */
package app.vpn

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import com.mirito.hyper_client.core.SingBoxMobileCore
import io.nekohasekai.libbox.InterfaceUpdateListener
import java.util.concurrent.CountDownLatch

/**
 * Hands each change of the default network to [listener] through SingBoxMobileCore, and releases
 * [readyLatch] once the first network has been handed on.
 */
class DefaultNetworkCallback(
    private val listener: InterfaceUpdateListener,
    private val readyLatch: CountDownLatch,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) = update(network)

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) =
        update(network, capabilities = networkCapabilities)

    override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) =
        update(network, linkProperties = linkProperties)

    private fun update(
        network: Network,
        capabilities: NetworkCapabilities? = null,
        linkProperties: LinkProperties? = null,
    ) {
        SingBoxMobileCore.updateDefaultInterface(network, listener, capabilities, linkProperties)
        // Counts past zero do nothing, so later events leave a released latch as it is.
        readyLatch.countDown()
    }
}
