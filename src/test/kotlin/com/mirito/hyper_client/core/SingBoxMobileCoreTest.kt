/*
 * Calls SingBoxMobileCore directly under Robolectric and checks its effects from outside: what it
 * stores in the "hyper_tunnel_state" preferences, what the recording VpnService.Builder shadow
 * established, the core log, the ConnectivityManager callbacks it registers and the sockets it
 * protects. Each test instance builds its own plain VpnService to serve as the platform service.
 * The @After stop shuts down whatever a test started, so a running core and its command socket
 * don't carry into the next test.
 */
package com.mirito.hyper_client.core

import android.content.Context
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.VpnService
import android.util.Log
import device.AndroidCAStoreProvider
import device.ShadowVpnServiceBuilder
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.StringIterator
import org.json.JSONException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.security.cert.CertificateFactory
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class SingBoxMobileCoreTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Passed to start as the service whose Builder opens the TUN, so those builder calls land in
     * ShadowVpnServiceBuilder.
     */
    private val service = Robolectric.buildService(VpnService::class.java).create().get()
    private val state = app.getSharedPreferences("hyper_tunnel_state", Context.MODE_PRIVATE)

    @After
    fun stop() = SingBoxMobileCore.stop()

    private fun tunConfig(packages: String) = """
        {"inbounds": [{"type": "tun", "mtu": 1400, "address": ["172.19.0.1/30", "fdfe:dcba:9876::1/126"],
          "auto_route": true, "route_address": ["10.0.0.0/8"], $packages,
          "platform": {"http_proxy": {"enabled": true, "server": "127.0.0.1", "server_port": 8080, "bypass_domain": ["localhost"]}}}]}
    """

    private fun drain(iterator: StringIterator) = buildList { while (iterator.hasNext()) add(iterator.next()) }

    @Test
    fun startOpensTheTunFromTheConfig() {
        ShadowVpnService.setPrepareResult(null)
        // Only this package is installed. The exclude list also names an uninstalled one, and
        // because the recording builder throws NameNotFoundException for that name, a successful
        // start shows the missing name was dropped.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.installed" })

        SingBoxMobileCore.start(app, service, tunConfig(""""exclude_package": ["com.example.installed", "com.example.missing"]"""))

        assertTrue(state.getBoolean("running", false))
        assertTrue(state.getBoolean("established", false))
        assertEquals("sing_box", state.getString("owner", null))
        assertNull(state.getString("last_error", null))
        val tun = ShadowVpnServiceBuilder.established!!
        assertEquals("Hyper Client", tun.session)
        assertEquals(1400, tun.mtu)
        assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126"), tun.addresses)
        assertEquals(listOf("172.19.0.1"), tun.dnsServers)
        assertEquals(listOf("10.0.0.0/8"), tun.routes)
        // The app's own package is disallowed after the configured one, and the uninstalled name
        // is absent.
        assertEquals(listOf("com.example.installed", app.packageName), tun.disallowedApplications)
        assertEquals(listOf("localhost"), tun.httpProxy!!.exclusionList.toList())
        assertEquals(8080, tun.httpProxy!!.port)
        // recentCoreLog reads the core's log file, and the fd in this line has to match the
        // established descriptor, so openTun returned that descriptor's number.
        assertTrue(SingBoxMobileCore.recentCoreLog(app).contains("tun opened, fd=${tun.descriptor.fd}"))

        // A second start without a stop in between must replace the TUN. With an include list
        // nothing is disallowed, not even the app's own package.
        SingBoxMobileCore.start(app, service, tunConfig(""""include_package": ["com.example.installed"]"""))

        assertEquals(listOf("com.example.installed"), ShadowVpnServiceBuilder.established!!.allowedApplications)
        assertEquals(emptyList<String>(), ShadowVpnServiceBuilder.established!!.disallowedApplications)
    }

    @Test
    fun failedStartsAreRecorded() {
        // Robolectric's default: VPN permission not granted.
        val missingPermission = assertThrows(IllegalStateException::class.java) { SingBoxMobileCore.start(app, service, tunConfig(""""mtu": 1400""")) }
        assertEquals("Android VPN permission is missing.", missingPermission.message)
        // The default of true means this passes only if false was actually stored, not merely
        // missing; the established check below uses the same default.
        assertFalse(state.getBoolean("running", true))
        assertEquals(missingPermission.message, state.getString("last_error", null))

        ShadowVpnService.setPrepareResult(null)
        // Invalid JSON fails in the core's parser, and start lets the JSONException through.
        assertThrows(JSONException::class.java) { SingBoxMobileCore.start(app, service, "not json") }
        assertFalse(state.getBoolean("established", true))
        // The exception's class name reaches the stored recent logs even though start threw.
        assertTrue(state.getString("recent_logs", "")!!.contains("JSONException"))
        SingBoxMobileCore.stop()
        // After a stop that follows a failed start, no command socket file is left in the working
        // folder.
        assertFalse(File(app.filesDir, "libbox/work/command.sock").exists())
    }

    @Test
    fun stopClosesTheTunAndAStaleSocketDoesNotBlockTheNextStart() {
        ShadowVpnService.setPrepareResult(null)
        SingBoxMobileCore.start(app, service, tunConfig(""""mtu": 1400"""))
        val descriptor = ShadowVpnServiceBuilder.established!!.descriptor

        // Stopping twice checks that a stop with nothing running does not throw.
        SingBoxMobileCore.stop()
        SingBoxMobileCore.stop()

        assertFalse(descriptor.fileDescriptor.valid())
        // A leftover file at the socket path makes a Unix-domain bind fail, so the next start has
        // to clear it; running being true shows that it did.
        File(app.filesDir, "libbox/work/command.sock").writeText("stale")
        SingBoxMobileCore.start(app, service, tunConfig(""""mtu": 1400"""))
        assertTrue(state.getBoolean("running", false))
    }

    @Test
    fun defaultInterfaceMonitorReportsTheDefaultNonVpnNetwork() {
        SingBoxMobileCore.start(app, service, "{}")
        val reported = mutableListOf<String>()
        val listener = object : InterfaceUpdateListener {
            override fun updateDefaultInterface(name: String, index: Int, isExpensive: Boolean, isConstrained: Boolean) {
                reported += "$name $index $isExpensive"
            }
        }
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Network 100 is an ordinary unmetered network, and 101 below carries the VPN transport.
        // Both name the loopback interface "lo", which exists on the test JVM, so the reported
        // index can be checked against a real interface.
        val network = ShadowNetwork.newInstance(100)
        val unmetered = ShadowNetworkCapabilities.newInstance()
        shadowOf(unmetered).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        connectivity.setNetworkCapabilities(network, unmetered)
        connectivity.setLinkProperties(network, LinkProperties().apply { interfaceName = "lo" })
        val vpn = ShadowNetwork.newInstance(101)
        val vpnCapabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(vpnCapabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        connectivity.setNetworkCapabilities(vpn, vpnCapabilities)
        connectivity.setLinkProperties(vpn, LinkProperties().apply { interfaceName = "lo" })

        SingBoxMobileCore.startDefaultInterfaceMonitor(listener)
        val callback = connectivity.networkCallbacks.single()
        // Expected trace: the VPN network is skipped and reports nothing. The other network
        // reports not expensive while its capabilities hold NOT_METERED, then expensive once they
        // are replaced by an empty set, which gives the two entries checked below.
        callback.onAvailable(vpn)
        callback.onAvailable(network)
        callback.onCapabilitiesChanged(network, ShadowNetworkCapabilities.newInstance())

        // The JVM's own index for loopback, which the reports must carry.
        val lo = java.net.NetworkInterface.getByName("lo").index
        assertEquals(listOf("lo $lo false", "lo $lo true"), reported)
        SingBoxMobileCore.closeDefaultInterfaceMonitor(listener)
        // Closing the monitor with the same listener unregisters its only callback.
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }

    @Test
    fun autoDetectInterfaceControlProtectsTheSocket() {
        // Records protect calls instead of passing them to the system.
        val recordingService = Robolectric.buildService(ProtectRecordingService::class.java).create().get()
        SingBoxMobileCore.start(app, recordingService, "{}")

        SingBoxMobileCore.autoDetectInterfaceControl(42)

        assertEquals(listOf(42), recordingService.protectedSockets)
    }

    class ProtectRecordingService : VpnService() {
        val protectedSockets = mutableListOf<Int>()

        /**
         * List.add returns true, so every protect reports success.
         */
        override fun protect(socket: Int) = protectedSockets.add(socket)
    }

    @Test
    fun writeDebugMessageLogsAllButBlankMessages() {
        // Blank and null messages are dropped; only the non-blank one is logged at DEBUG under the
        // HyperSingBoxCore tag.
        listOf("core message", " ", null).forEach(SingBoxMobileCore::writeDebugMessage)

        val logged = ShadowLog.getLogsForTag("HyperSingBoxCore").filter { it.type == Log.DEBUG }.map { it.msg }
        assertEquals(listOf("core message"), logged)
    }

    @Test
    fun getInterfacesListsLoopback() {
        val interfaces = SingBoxMobileCore.getInterfaces()
        var loopback: io.nekohasekai.libbox.NetworkInterface? = null
        // Scans the whole iterator, keeping the last interface named lo.
        while (interfaces.hasNext()) interfaces.next().takeIf { it.name == "lo" }?.let { loopback = it }

        assertTrue(drain(loopback!!.addresses).contains("127.0.0.1/8"))
        assertEquals(5, loopback!!.flags)
    }

    @Test
    fun systemCertificatesArePemBlocks() {
        AndroidCAStoreProvider.install()
        // The provider has to be installed first so that an "AndroidCAStore" key store can be
        // found.
        val certificates = drain(SingBoxMobileCore.systemCertificates())

        assertTrue(certificates.isNotEmpty())
        val factory = CertificateFactory.getInstance("X.509")
        certificates.forEach { pem ->
            val lines = pem.lines()
            assertEquals("-----BEGIN CERTIFICATE-----", lines.first())
            assertEquals("-----END CERTIFICATE-----", lines.last())
            // The body is the base64 between the header and footer lines, wrapped at 64 characters
            // per line, and it must parse as an X.509 certificate.
            val body = lines.subList(1, lines.size - 1)
            assertTrue(body.all { it.length <= 64 })
            factory.generateCertificate(Base64.getMimeDecoder().decode(body.joinToString("")).inputStream())
        }
    }

    @Test
    fun recentCoreLogKeepsTheLast140Lines() {
        val log = File(app.filesDir, "singbox-debug.log")
        // A missing log file and an empty one give two different fixed messages.
        assertEquals("暂无 sing-box core 日志。", SingBoxMobileCore.recentCoreLog(app))
        log.writeText("")
        assertEquals("sing-box core 日志为空。", SingBoxMobileCore.recentCoreLog(app))
        log.writeText((1..200).joinToString("\n") { "line $it" })
        assertEquals((61..200).joinToString("\n") { "line $it" }, SingBoxMobileCore.recentCoreLog(app))
    }

    @Test
    fun versionIsLibboxVersion() = assertEquals(Libbox.version(), SingBoxMobileCore.version())
}
