// Stand-in for libbox's command server and the sing-box core behind it: it binds the command socket,
// reads the config as JSON, writes the log the config names, opens the TUN of a "tun" inbound through
// the platform and follows the default interface when the route asks for it. It carries no traffic.
package io.nekohasekai.libbox

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.PrintWriter
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date

class CommandServer(
    private val handler: CommandServerHandler,
    private val platform: PlatformInterface,
) {
    private var socketFile: File? = null
    private var channel: ServerSocketChannel? = null
    private var log: PrintWriter? = null
    private var timestamp = false
    private var monitor: InterfaceUpdateListener? = null

    fun start() {
        val workingPath = File(Libbox.options?.workingPath ?: error("libbox is not set up."))
        // A Unix socket path holds at most 108 bytes, fewer than some data folders take (Robolectric's),
        // so the socket is bound through a short link; its file still lands at <workingPath>/command.sock.
        val link = Files.createTempDirectory("libbox").resolve("work")
        Files.createSymbolicLink(link, workingPath.toPath())
        try {
            channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(link.resolve("command.sock")))
        } finally {
            Files.delete(link)
            Files.delete(link.parent)
        }
        socketFile = File(workingPath, "command.sock")
    }

    fun startOrReloadService(config: String, options: OverrideOptions) {
        // Bad JSON throws org.json's JSONException here, whereas libbox's gomobile binding reports
        // Go errors to Java as a plain Exception.
        val root = JSONObject(config)
        try {
            root.optJSONObject("log")?.let { logOptions ->
                logOptions.optString("output").takeIf { it.isNotEmpty() }?.let { log = PrintWriter(File(it).bufferedWriter(), true) }
                timestamp = logOptions.optBoolean("timestamp")
            }
            write("sing-box ${Libbox.version()} started")
            val interfaces = platform.getInterfaces()
            while (interfaces.hasNext()) {
                val networkInterface = interfaces.next()
                write("interface ${networkInterface.name} index=${networkInterface.index} addresses=${drain(networkInterface.addresses)}")
            }
            write("system certificates: ${drain(platform.systemCertificates()).size}")
            val inbounds = root.optJSONArray("inbounds") ?: JSONArray()
            for (i in 0 until inbounds.length()) {
                val inbound = inbounds.getJSONObject(i)
                if (inbound.optString("type") == "tun") write("tun opened, fd=${platform.openTun(tunOptions(inbound))}")
            }
            if (root.optJSONObject("route")?.optBoolean("auto_detect_interface") == true) {
                val listener = object : InterfaceUpdateListener {
                    override fun updateDefaultInterface(name: String, index: Int, isExpensive: Boolean, isConstrained: Boolean) =
                        write("default interface $name index=$index expensive=$isExpensive constrained=$isConstrained")
                }
                monitor = listener
                platform.startDefaultInterfaceMonitor(listener)
            }
        } catch (error: Throwable) {
            write("start failed: $error")
            closeService()
            throw error
        }
    }

    fun closeService() {
        monitor?.let { platform.closeDefaultInterfaceMonitor(it) }
        monitor = null
        log?.close()
        log = null
    }

    fun close() {
        channel?.close()
        channel = null
        socketFile?.delete()
        socketFile = null
    }

    private fun write(line: String) {
        val prefix = if (timestamp) SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(Date()) else ""
        log?.println(prefix + line)
    }

    private fun tunOptions(inbound: JSONObject): TunOptions {
        val (inet6Addresses, inet4Addresses) = strings(inbound.optJSONArray("address")).map(::prefix).partition { ':' in it.address() }
        val autoRoute = inbound.optBoolean("auto_route")
        val (inet6Routes, inet4Routes) = strings(inbound.optJSONArray("route_address")).map(::prefix)
            .ifEmpty { if (autoRoute) listOf(RoutePrefix("0.0.0.0", 0), RoutePrefix("::", 0)) else emptyList() }
            .partition { ':' in it.address() }
        val proxy = inbound.optJSONObject("platform")?.optJSONObject("http_proxy") ?: JSONObject()
        return TunOptions(
            mtu = inbound.optInt("mtu", 9000),
            autoRoute = autoRoute,
            inet4Address = RoutePrefixIterator(inet4Addresses),
            inet6Address = RoutePrefixIterator(inet6Addresses),
            inet4RouteRange = RoutePrefixIterator(inet4Routes),
            inet6RouteRange = RoutePrefixIterator(inet6Routes),
            dnsServerAddress = StringBox(inet4Addresses.firstOrNull()?.address() ?: ""),
            includePackage = iterator(strings(inbound.optJSONArray("include_package"))),
            excludePackage = iterator(strings(inbound.optJSONArray("exclude_package"))),
            isHTTPProxyEnabled = proxy.optBoolean("enabled"),
            httpProxyServer = proxy.optString("server"),
            httpProxyServerPort = proxy.optInt("server_port"),
            httpProxyBypassDomain = iterator(strings(proxy.optJSONArray("bypass_domain"))),
        )
    }

    private fun prefix(cidr: String): RoutePrefix =
        RoutePrefix(cidr.substringBefore('/'), cidr.substringAfter('/', "").toIntOrNull() ?: error("Not a prefix: $cidr"))

    private fun strings(array: JSONArray?): List<String> = (0 until (array?.length() ?: 0)).map { array!!.getString(it) }

    private fun iterator(items: List<String>): StringIterator = object : StringIterator {
        private val rest = items.iterator()

        override fun hasNext() = rest.hasNext()

        override fun next() = rest.next()
    }

    private fun drain(iterator: StringIterator): List<String> = buildList { while (iterator.hasNext()) add(iterator.next()) }
}
