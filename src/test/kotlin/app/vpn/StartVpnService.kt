package app.vpn

import android.content.Context
import android.content.Intent
import com.mirito.hyper_client.core.SingBoxMobileCore
import device.AndroidCAStoreProvider
import device.ShadowVpnServiceBuilder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowVpnService
import java.io.File

/**
 * The start command (see README): runs the app's VpnService under Robolectric, its host here, with
 * the config file named by -Dconfig. It does only the host's part and prints what came of the start.
 */
@RunWith(RobolectricTestRunner::class)
class StartVpnService {
    @Test
    fun start() {
        val config = File(System.getProperty("config") ?: error("Name a config file: -Dconfig=path/to/config.json")).readText()
        ShadowVpnService.setPrepareResult(null)
        AndroidCAStoreProvider.install()
        val app = RuntimeEnvironment.getApplication()
        val state = app.getSharedPreferences("hyper_tunnel_state", Context.MODE_PRIVATE)

        val controller = Robolectric.buildService(SingBoxVpnService::class.java, Intent().putExtra("config", config))
            .create().startCommand(0, 1)
        println("Tunnel state: ${state.all}")
        println("Established: ${ShadowVpnServiceBuilder.established}")
        println("Core log:\n${SingBoxMobileCore.recentCoreLog(app)}")
        controller.destroy()
        println("Tunnel state after destroy: ${state.all}")
    }
}
