package app.vpn

import android.content.Intent
import android.net.VpnService
import com.mirito.hyper_client.core.SingBoxMobileCore

/** The VpnService that Android starts: it hands the config of its Intent to SingBoxMobileCore. */
class SingBoxVpnService : VpnService() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A failed start has already been recorded in the tunnel state.
        runCatching { SingBoxMobileCore.start(this, this, intent?.getStringExtra("config").orEmpty()) }
            .onFailure { stopSelf() }
        return START_NOT_STICKY
    }

    override fun onRevoke() = SingBoxMobileCore.stop()

    override fun onDestroy() {
        SingBoxMobileCore.stop()
        super.onDestroy()
    }
}
