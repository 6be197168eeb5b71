// Stand-in for the device's VPN layer: a Robolectric shadow of VpnService.Builder, whose own string
// overloads fail off Android and whose establish() gives null. It records what the app asks for and
// establishes a real descriptor, the read end of a pipe.
package device

import android.net.ProxyInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    data class Established(
        val session: String?,
        val mtu: Int,
        val addresses: List<String>,
        val routes: List<String>,
        val dnsServers: List<String>,
        val allowedApplications: List<String>,
        val disallowedApplications: List<String>,
        val httpProxy: ProxyInfo?,
        val descriptor: ParcelFileDescriptor,
    )

    @RealObject
    private lateinit var builder: VpnService.Builder
    private var session: String? = null
    private var mtu = 0
    private val addresses = mutableListOf<String>()
    private val routes = mutableListOf<String>()
    private val dnsServers = mutableListOf<String>()
    private val allowedApplications = mutableListOf<String>()
    private val disallowedApplications = mutableListOf<String>()
    private var httpProxy: ProxyInfo? = null

    @Implementation
    fun setSession(session: String) = builder.also { this.session = session }

    @Implementation
    fun setMtu(mtu: Int) = builder.also { this.mtu = mtu }

    @Implementation
    fun addAddress(address: String, prefixLength: Int) = builder.also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int) = builder.also { routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String) = builder.also { dnsServers += address }

    @Implementation
    fun addAllowedApplication(packageName: String) = builder.also { allowedApplications += installed(packageName) }

    @Implementation
    fun addDisallowedApplication(packageName: String) = builder.also { disallowedApplications += installed(packageName) }

    @Implementation
    fun setHttpProxy(proxyInfo: ProxyInfo) = builder.also { httpProxy = proxyInfo }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val (readEnd, writeEnd) = ParcelFileDescriptor.createPipe()
        writeEnd.close()
        established = Established(
            session, mtu, addresses.toList(), routes.toList(), dnsServers.toList(),
            allowedApplications.toList(), disallowedApplications.toList(), httpProxy, readEnd,
        )
        return readEnd
    }

    /** Throws PackageManager.NameNotFoundException, as Android does, for an app that isn't installed. */
    private fun installed(packageName: String): String =
        RuntimeEnvironment.getApplication().packageManager.getPackageInfo(packageName, 0).packageName

    companion object {
        /** What the last establish() handed out. */
        @JvmStatic
        var established: Established? = null
    }
}
