// Stand-in for libbox, sing-box's gomobile library, which no registry serves and whose native code
// runs only on Android. It holds the types and members that SingBoxMobileCore uses; CommandServer.kt
// holds the small core behind them.
package io.nekohasekai.libbox

object Libbox {
    internal var options: SetupOptions? = null

    @JvmStatic
    fun setup(options: SetupOptions) {
        this.options = options
    }

    @JvmStatic
    fun version(): String = "stand-in-1.0"
}

class SetupOptions {
    var basePath = ""
    var workingPath = ""
    var tempPath = ""
    var fixAndroidStack = false
    var debug = false
    var logMaxLines = 0
}

class OverrideOptions

interface CommandServerHandler {
    fun serviceReload()

    fun serviceStop()

    fun getSystemProxyStatus(): SystemProxyStatus

    fun setSystemProxyEnabled(isEnabled: Boolean)

    fun writeDebugMessage(message: String?)
}

interface PlatformInterface {
    fun autoDetectInterfaceControl(fd: Int)

    fun clearDNSCache()

    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)

    fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String?,
        sourcePort: Int,
        destinationAddress: String?,
        destinationPort: Int,
    ): ConnectionOwner

    fun getInterfaces(): NetworkInterfaceIterator

    fun includeAllNetworks(): Boolean

    fun localDNSTransport(): LocalDNSTransport?

    fun openTun(options: TunOptions): Int

    fun readWIFIState(): WIFIState?

    fun sendNotification(notification: Notification)

    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)

    fun systemCertificates(): StringIterator

    fun underNetworkExtension(): Boolean

    fun usePlatformAutoDetectInterfaceControl(): Boolean

    fun useProcFS(): Boolean
}

interface InterfaceUpdateListener {
    fun updateDefaultInterface(name: String, index: Int, isExpensive: Boolean, isConstrained: Boolean)
}

interface StringIterator {
    fun hasNext(): Boolean

    fun next(): String
}

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean

    fun next(): NetworkInterface
}

class NetworkInterface {
    var name = ""
    var index = 0
    var mtu = 0
    lateinit var addresses: StringIterator
    var flags = 0
}

class RoutePrefix(private val address: String, private val prefix: Int) {
    fun address(): String = address

    fun prefix(): Int = prefix
}

class RoutePrefixIterator(prefixes: List<RoutePrefix>) {
    private val items = prefixes.iterator()

    fun hasNext(): Boolean = items.hasNext()

    fun next(): RoutePrefix = items.next()
}

class StringBox(val value: String)

/**
 * A class of fixed values here, whereas libbox exposes TunOptions as an interface whose getters
 * the core answers.
 */
class TunOptions(
    val mtu: Int,
    val autoRoute: Boolean,
    val inet4Address: RoutePrefixIterator,
    val inet6Address: RoutePrefixIterator,
    val inet4RouteRange: RoutePrefixIterator,
    val inet6RouteRange: RoutePrefixIterator,
    val dnsServerAddress: StringBox,
    val includePackage: StringIterator,
    val excludePackage: StringIterator,
    val isHTTPProxyEnabled: Boolean,
    val httpProxyServer: String,
    val httpProxyServerPort: Int,
    val httpProxyBypassDomain: StringIterator,
)

class ConnectionOwner

class SystemProxyStatus {
    var available = false
    var enabled = false
}

interface LocalDNSTransport

class WIFIState

class Notification
