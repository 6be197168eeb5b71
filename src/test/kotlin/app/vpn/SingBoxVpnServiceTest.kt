/*
 * Drives SingBoxVpnService through Robolectric's create, startCommand and destroy with a tun
 * config in the start Intent. It checks the stored running flag, the address the recording builder
 * got, and that destroy closes the established descriptor.
 */
package app.vpn

import android.content.Context
import android.content.Intent
import device.ShadowVpnServiceBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class SingBoxVpnServiceTest {
    @Test
    fun startedServiceEstablishesTheTunnelAndDestroyClosesIt() {
        // A null prepare result counts as VPN permission already granted, which the start needs.
        ShadowVpnService.setPrepareResult(null)
        val config = """{"inbounds": [{"type": "tun", "address": ["172.19.0.1/30"], "auto_route": true}]}"""

        val controller = Robolectric.buildService(SingBoxVpnService::class.java, Intent().putExtra("config", config))
            .create().startCommand(0, 1)

        val state = RuntimeEnvironment.getApplication().getSharedPreferences("hyper_tunnel_state", Context.MODE_PRIVATE)
        assertTrue(state.getBoolean("running", false))
        val tun = ShadowVpnServiceBuilder.established!!
        assertEquals(listOf("172.19.0.1/30"), tun.addresses)
        controller.destroy()
        // A closed file descriptor reports itself invalid, so this shows that onDestroy's stop
        // closed the TUN.
        assertFalse(tun.descriptor.fileDescriptor.valid())
    }
}
