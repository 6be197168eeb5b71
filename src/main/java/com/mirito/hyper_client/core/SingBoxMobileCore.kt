/*
 * Connects the sing-box libbox core to Android's VPN and network APIs. start prepares libbox
 * directories, rewrites the JSON config to log to a file, and launches a CommandServer that loads
 * the service. The core then calls back into this singleton through PlatformInterface to open the
 * TUN, watch the default network, list interfaces and read CA certificates. The context,
 * VpnService, server, TUN descriptor and network callback are shared singleton state. start sets
 * them, stop clears all but the context and VpnService, and openTun throws unless start has
 * attached a VpnService. Tunnel status goes to the "hyper_tunnel_state" preferences, tagged with
 * OWNER.
 */
package com.mirito.hyper_client.core

import adapters.StringListIterator
import annotations.Preserve
import iterators.NetworkInterfaceListIterator
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import tunnelstate.Runtime
import app.vpn.DefaultNetworkCallback
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@Preserve
object SingBoxMobileCore : CommandServerHandler, PlatformInterface {
    private const val TAG = "HyperSingBoxCore"
    private const val OWNER = "sing_box"

    /**
     * Application context stored by start. While null, connectivityManager() returns null, so the
     * monitor and default-interface methods return early.
     */
    private var context: Context? = null
    /**
     * Used by openTun to build the TUN and by autoDetectInterfaceControl to protect sockets. stop
     * leaves it set.
     */
    private var vpnService: VpnService? = null
    private var commandServer: CommandServer? = null
    /**
     * Assigned by openTun once the TUN is established. stop closes it and sets it to null.
     */
    private var tunFileDescriptor: ParcelFileDescriptor? = null
    /**
     * Registered by startDefaultInterfaceMonitor. It is unregistered by either stop or
     * closeDefaultInterfaceMonitor, whichever runs first, because both null it afterwards.
     */
    private var defaultNetworkCallback: ConnectivityManager.NetworkCallback? = null
    private var interfaceListener: InterfaceUpdateListener? = null
    private fun connectivityManager(): ConnectivityManager? =
        context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /**
     * The same path is written through the config by enableCoreLog and read back by recentCoreLog.
     */
    private fun coreLogFile(context: Context): File = File(context.applicationContext.filesDir, "singbox-debug.log")

    /**
     * Deletes the previous log so each start begins with an empty file. It then sets the config's
     * "log" object to debug level, file output and timestamps, replacing any existing "log" key.
     * For example, "{}" becomes
     * {"log":{"level":"debug","output":"<filesDir>/singbox-debug.log","timestamp":true}}. If the
     * config is not valid JSON, the original string is returned unchanged.
     */
    private fun enableCoreLog(context: Context, config: String): String {
        return runCatching {
            val logFile = coreLogFile(context)
            runCatching { logFile.delete() }
            JSONObject(config).apply {
                put(
                    "log",
                    JSONObject()
                        .put("level", "debug")
                        .put("output", logFile.absolutePath)
                        .put("timestamp", true),
                )
            }.toString()
        }.getOrElse { config }
    }

    @JvmStatic
    fun recentCoreLog(context: Context): String = runCatching {
        val file = coreLogFile(context)
        if (!file.exists()) return "暂无 sing-box core 日志。"
        val lines = file.readLines()
        if (lines.isEmpty()) return "sing-box core 日志为空。"
        lines.takeLast(140).joinToString("\n")
    }.getOrElse { "读取 sing-box core 日志失败：${it.message}" }

    /**
     * Creates the base directory, its "work" subdirectory and a temp directory under cacheDir. Any
     * command.sock left in the working directory is removed before Libbox.setup runs.
     */
    private fun setupLibbox(context: Context) {
        val workspace = File(context.filesDir, "libbox").also { it.mkdirs() }
        val workDir = File(workspace, "work").also { it.mkdirs() }
        val tempDir = File(context.cacheDir, "libbox").also { it.mkdirs() }
        File(workDir, "command.sock").delete()

        Libbox.setup(
            SetupOptions().apply {
                basePath = workspace.absolutePath
                workingPath = workDir.absolutePath
                tempPath = tempDir.absolutePath
                fixAndroidStack = true
                debug = false
                logMaxLines = 300
            },
        )
        Log.i(TAG, "libbox setup base=${workspace.absolutePath}, work=${workDir.absolutePath}.")
    }

    /**
     * Synchronized with stop; because stop locks the same object, the nested call re-enters the
     * lock instead of blocking. The order matters: references are stored before the server starts,
     * because core callbacks such as openTun read them. Any Throwable writes a failed state and is
     * rethrown to the caller.
     */
    @JvmStatic
    @Synchronized
    fun start(
        context: Context,
        vpnService: VpnService,
        config: String,
    ) {
        val appContext = context.applicationContext
        try {
            Log.i(TAG, "Starting libbox service with config length=${config.length}.")

            // Stop any running instance before replacing the references below.
            stop()
            this.context = appContext
            this.vpnService = vpnService
            setupLibbox(appContext)
            // Only the rewritten config is handed to the core; the caller's string is left
            // unchanged.
            val runtimeConfig = enableCoreLog(appContext, config)

            // This object is passed as both the command handler and the platform interface, so
            // core callbacks such as openTun and serviceStop arrive in this singleton.
            val server = CommandServer(this, this)
            server.start()
            commandServer = server
            Runtime.updateState(
                appContext,
                recentLogs = "libbox service started; waiting for Android VPN TUN.",
            )
            // Runs with default OverrideOptions. The TUN is opened separately through openTun,
            // which records the established state; the messages here only note that this call
            // returned.
            server.startOrReloadService(runtimeConfig, OverrideOptions())
            val stateAfterStart = Runtime.state(appContext)
            if (!stateAfterStart.running) {
                Runtime.updateState(
                    appContext,
                    recentLogs = "libbox service start call returned; waiting for Android VPN TUN.",
                )
            }
            Log.i(TAG, "libbox service start call returned.")
        } catch (error: Throwable) {
            // commit() writes synchronously, so the failed state is on disk before the exception
            // propagates; the full stack trace is stored as recent_logs.
            appContext.getSharedPreferences("hyper_tunnel_state", Context.MODE_PRIVATE).edit()
                .putBoolean("running", false)
                .putBoolean("established", false)
                .putString("last_error", error.message ?: error.javaClass.simpleName)
                .putString("recent_logs", error.stackTraceToString())
                .putString("owner", OWNER)
                .commit()
            Log.e(TAG, "libbox service failed to start.", error)
            throw error
        }
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        runCatching { commandServer?.closeService() }
        runCatching { commandServer?.close() }
        commandServer = null

        runCatching { tunFileDescriptor?.close() }
        tunFileDescriptor = null

        defaultNetworkCallback?.let { callback ->
            runCatching { connectivityManager()?.unregisterNetworkCallback(callback) }
        }
        defaultNetworkCallback = null
        interfaceListener = null
    }

    /**
     * Builds a libbox interface record. The MTU falls back to 0 if reading it throws, and
     * addresses without a host are skipped. Each address becomes "address/prefix" with any zone
     * suffix after '%' removed; for example, "fe80::1%wlan0" with prefix 64 becomes "fe80::1/64".
     */
    private fun toLibboxInterface(networkInterface: java.net.NetworkInterface): io.nekohasekai.libbox.NetworkInterface =
        io.nekohasekai.libbox.NetworkInterface().apply {
            name = networkInterface.name
            index = networkInterface.index
            mtu = runCatching { networkInterface.mtu }.getOrDefault(0)
            addresses = StringListIterator(
                buildList {
                    networkInterface.interfaceAddresses.forEach { interfaceAddress ->
                        val hostAddress = interfaceAddress.address?.hostAddress
                            ?: return@forEach
                        val normalizedAddress = hostAddress.indexOf('%').takeIf { it != -1 }?.let { index ->
                            hostAddress.substring(0, index)
                        } ?: hostAddress
                        add("$normalizedAddress/${interfaceAddress.networkPrefixLength.toInt()}")
                    }
                },
            )
            // Flags gathered before a failure are kept.
            var currentFlags = 0
            // Flags are combined with OR as separate bits; an interface that is up and multicast
            // gets 1 or 16 = 17.
            runCatching {
                if (networkInterface.isUp) currentFlags = currentFlags or FLAG_UP
                if (networkInterface.supportsMulticast()) currentFlags = currentFlags or FLAG_MULTICAST
                if (networkInterface.isLoopback) currentFlags = currentFlags or FLAG_LOOPBACK
                if (networkInterface.isPointToPoint) currentFlags = currentFlags or FLAG_POINT_TO_POINT
            }
            flags = currentFlags
        }

    /**
     * Drains the iterator into a list; the iterator is consumed and cannot be read again.
     */
    private fun toList(iterator: io.nekohasekai.libbox.StringIterator): List<String> =
        buildList {
            while (iterator.hasNext()) {
                add(iterator.next())
            }
        }

    /**
     * Reports the physical default interface to the core. Capabilities and link properties are
     * fetched from ConnectivityManager when not supplied. It returns without notifying when there
     * is no listener or manager, the network is a VPN, the interface name is unknown, or its index
     * cannot be resolved.
     */
    internal fun updateDefaultInterface(
        network: Network,
        listener: InterfaceUpdateListener?,
        capabilities: NetworkCapabilities? = null,
        linkProperties: LinkProperties? = null,
    ) {
        val currentListener = listener ?: return
        val manager = connectivityManager() ?: return
        val currentCapabilities = capabilities ?: manager.getNetworkCapabilities(network)
        if (currentCapabilities?.hasTransport(
                NetworkCapabilities.TRANSPORT_VPN,
            ) == true
        ) {
            return
        }

        val properties = linkProperties ?: manager.getLinkProperties(network)
        val interfaceName = properties?.interfaceName ?: return
        // Both a null lookup and an exception map to -1, which the next check rejects.
        val interfaceIndex = runCatching { java.net.NetworkInterface.getByName(interfaceName)?.index ?: -1 }
            .getOrDefault(-1)
        if (interfaceIndex < 0) return
        // Null capabilities make this false. Otherwise it is true only when the network lacks
        // NOT_METERED.
        val isExpensive = currentCapabilities?.hasCapability(
            NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
        )?.not() == true
        // Checked only on Android 12 (S) and above, where it is true when NOT_CONGESTED is absent;
        // on older versions it is always false.
        val isConstrained = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            currentCapabilities?.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED,
            )?.not() == true

        currentListener.updateDefaultInterface(interfaceName, interfaceIndex, isExpensive, isConstrained)
    }

    /**
     * VpnService.protect keeps this socket's traffic outside the VPN. When no service is attached,
     * the call does nothing, and its result is not checked.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        vpnService?.protect(fd)
    }

    /**
     * Unregisters whichever callback is stored, whatever listener is passed; it returns at once if
     * none is registered.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        val callback = defaultNetworkCallback ?: return
        runCatching { connectivityManager()?.unregisterNetworkCallback(callback) }
        defaultNetworkCallback = null
        interfaceListener = null
    }

    /**
     * Every lookup gets a new, unfilled ConnectionOwner.
     */
    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String?,
        sourcePort: Int,
        destinationAddress: String?,
        destinationPort: Int,
    ): ConnectionOwner = ConnectionOwner()

    /**
     * An interface whose conversion throws is dropped on its own. A failed or null enumeration
     * yields an empty iterator.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val interfaces = runCatching {
            java.net.NetworkInterface.getNetworkInterfaces()
                ?.toList()
                .orEmpty()
                .mapNotNull { networkInterface ->
                    runCatching { toLibboxInterface(networkInterface) }.getOrNull()
                }
        }.getOrDefault(emptyList())
        return NetworkInterfaceListIterator(interfaces.iterator())
    }

    /**
     * Reports the system proxy as unavailable and disabled; setSystemProxyEnabled below ignores
     * its argument.
     */
    override fun getSystemProxyStatus(): SystemProxyStatus =
        SystemProxyStatus().apply {
            available = false
            enabled = false
        }

    override fun includeAllNetworks(): Boolean = false

    override fun localDNSTransport(): LocalDNSTransport? = null

    /**
     * The VpnService and permission checks throw before the try block, so those failures leave the
     * stored state untouched. From there the method builds the TUN and returns its raw descriptor
     * number. Only when autoRoute is set does it add DNS, routes and per-app filters.
     */
    override fun openTun(options: TunOptions): Int {
        val service = vpnService ?: throw IllegalStateException("Android VpnService is not attached.")
        check(VpnService.prepare(service) == null) {
            "Android VPN permission is missing."
        }
        val appContext = context
        return try {
            Log.i(TAG, "Opening Android VPN TUN with mtu=${options.mtu}, autoRoute=${options.autoRoute}.")
            val builder = service
                .Builder()
                .setSession("Hyper Client")
                .setMtu(options.mtu)
                .let { configuredBuilder ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        configuredBuilder.setMetered(false)
                    } else {
                        configuredBuilder
                    }
                }

            // Each libbox iterator is read once; addresses and routes are added in the order
            // given.
            val inet4Address = options.inet4Address
            while (inet4Address.hasNext()) {
                inet4Address.next().let { address ->
                    builder.addAddress(address.address(), address.prefix())
                }
            }

            val inet6Address = options.inet6Address
            while (inet6Address.hasNext()) {
                inet6Address.next().let { address ->
                    builder.addAddress(address.address(), address.prefix())
                }
            }

            if (options.autoRoute) {
                builder.addDnsServer(options.dnsServerAddress.value)

                val inet4RouteRange = options.inet4RouteRange
                while (inet4RouteRange.hasNext()) {
                    inet4RouteRange.next().let { route ->
                        builder.addRoute(route.address(), route.prefix())
                    }
                }

                val inet6RouteRange = options.inet6RouteRange
                while (inet6RouteRange.hasNext()) {
                    inet6RouteRange.next().let { route ->
                        builder.addRoute(route.address(), route.prefix())
                    }
                }

                // Both package lists are drained before any is applied, so the own-package rule
                // below can see the complete include list.
                val validIncludePackage = mutableListOf<String>()
                val includePackage = options.includePackage
                while (includePackage.hasNext()) {
                    validIncludePackage += includePackage.next()
                }
                val validExcludePackage = mutableListOf<String>()
                val excludePackage = options.excludePackage
                while (excludePackage.hasNext()) {
                    validExcludePackage += excludePackage.next()
                }
                val ownPackageName = service.packageName
                // Include empty and exclude ["a"] gives exclude ["a", own package]. A non-empty
                // include list leaves this app out of the exclusions.
                if (validIncludePackage.isEmpty() && ownPackageName !in validExcludePackage) {
                    // Without an include list, this app itself is excluded from the VPN.
                    validExcludePackage += ownPackageName
                }

                // Each package is applied alone, so a rejected name is logged and skipped without
                // aborting the TUN.
                validIncludePackage.forEach { packageName ->
                    runCatching { builder.addAllowedApplication(packageName) }
                        .onFailure { error ->
                            Log.w(TAG, "Failed to allow VPN package $packageName.", error)
                        }
                }
                validExcludePackage.forEach { packageName ->
                    runCatching { builder.addDisallowedApplication(packageName) }
                        .onFailure { error ->
                            Log.w(TAG, "Failed to exclude VPN package $packageName.", error)
                        }
                }
                Log.i(
                    TAG,
                    "Android VPN package filters include=$validIncludePackage exclude=$validExcludePackage.",
                )
            }

            // The HTTP proxy is set only on Android 10 (Q) and above; the bypass domains come from
            // the libbox iterator.
            if (options.isHTTPProxyEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.setHttpProxy(
                    ProxyInfo.buildDirectProxy(
                        options.httpProxyServer,
                        options.httpProxyServerPort,
                        toList(options.httpProxyBypassDomain),
                    ),
                )
            }

            // A null from establish() is turned into an exception, so it takes the failure path
            // below.
            val pfd = builder.establish() ?: throw IllegalStateException("Android VPN establish failed.")
            tunFileDescriptor = pfd
            // Skipped when no context is attached. commit() makes the established state visible as
            // soon as this returns.
            appContext?.getSharedPreferences("hyper_tunnel_state", Context.MODE_PRIVATE)?.edit()?.apply {
                putBoolean("running", true)
                putBoolean("established", true)
                putString("last_error", null)
                putString("recent_logs", "Android VPN TUN established.")
                putString("owner", OWNER)
                commit()
            }
            Log.i(TAG, "Android VPN TUN established.")
            // The core receives the integer fd, but the ParcelFileDescriptor stays here so stop
            // can close it.
            pfd.fd
        } catch (error: Throwable) {
            // Records the failed state with the stack trace and rethrows, so the core sees the
            // error.
            appContext?.let { safeContext ->
                safeContext.getSharedPreferences("hyper_tunnel_state", Context.MODE_PRIVATE).edit()
                    .putBoolean("running", false)
                    .putBoolean("established", false)
                    .putString("last_error", error.message ?: error.javaClass.simpleName)
                    .putString("recent_logs", error.stackTraceToString())
                    .putString("owner", OWNER)
                    .commit()
            }
            Log.e(TAG, "Android VPN TUN failed to establish.", error)
            throw error
        }
    }

    /**
     * No Wi-Fi state is supplied; notifications and reload requests are ignored.
     */
    override fun readWIFIState(): WIFIState? = null

    override fun sendNotification(notification: Notification) = Unit

    override fun serviceReload() = Unit

    /**
     * A stop request from the core tears down the server, TUN and network callback through the
     * same path as an app-initiated stop.
     */
    override fun serviceStop() {
        stop()
    }

    override fun setSystemProxyEnabled(isEnabled: Boolean) = Unit

    /**
     * Watches only networks with INTERNET and NOT_VPN, so the tunnel itself is never reported. The
     * callback is stored before registration, so stop still attempts to unregister it if
     * registration failed. The caller blocks for up to 2 seconds on the latch given to the
     * callback; once the timeout ends, the method returns either way.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        val manager = connectivityManager() ?: return
        interfaceListener = listener
        val readyLatch = CountDownLatch(1)
        val callback = DefaultNetworkCallback(listener, readyLatch)
        defaultNetworkCallback = callback
        val request = NetworkRequest
            .Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        runCatching { manager.registerNetworkCallback(request, callback) }
            .onFailure { error ->
                Log.w(TAG, "registerNetworkCallback(NOT_VPN) failed.", error)
            }
        runCatching { readyLatch.await(2, TimeUnit.SECONDS) }
    }

    /**
     * Loads the Android CA store and PEM-encodes each certificate. Any failure stops the loop, and
     * only the certificates gathered before it are returned, which may be none.
     */
    override fun systemCertificates(): io.nekohasekai.libbox.StringIterator {
        val certificates = mutableListOf<String>()
        runCatching {
            KeyStore.getInstance("AndroidCAStore").apply {
                load(null, null)
                aliases().asSequence().forEach { alias ->
                    val cert = getCertificate(alias)
                    certificates += buildString {
                        appendLine("-----BEGIN CERTIFICATE-----")
                        // The MIME encoder wraps Base64 output at 64 characters with "\n",
                        // matching the PEM body layout.
                        appendLine(java.util.Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(cert.encoded))
                        append("-----END CERTIFICATE-----")
                    }
                }
            }
        }
        return StringListIterator(certificates)
    }

    override fun underNetworkExtension(): Boolean = false

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    /**
     * /proc is used only below Android 10 (Q).
     */
    override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    /**
     * Null or blank messages are dropped before logging.
     */
    override fun writeDebugMessage(message: String?) {
        message?.takeIf { it.isNotBlank() }?.let { safeMessage ->
            Log.d(TAG, safeMessage)
        }
    }

    override fun clearDNSCache() = Unit

    /**
     * Returns "libbox" if the native version query throws.
     */
    @JvmStatic
    fun version(): String = runCatching { Libbox.version() }.getOrElse { "libbox" }

    /**
     * Bit values combined by toLibboxInterface. Each is a distinct power of two, so combinations
     * never overlap.
     */
    private const val FLAG_UP = 1
    private const val FLAG_MULTICAST = 16
    private const val FLAG_LOOPBACK = 4
    private const val FLAG_POINT_TO_POINT = 8
}
