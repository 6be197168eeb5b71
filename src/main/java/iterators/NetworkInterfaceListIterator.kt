package iterators

import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator

/** Hands libbox the interfaces of a Kotlin iterator. */
class NetworkInterfaceListIterator(
    private val interfaces: Iterator<NetworkInterface>,
) : NetworkInterfaceIterator {
    override fun hasNext(): Boolean = interfaces.hasNext()

    override fun next(): NetworkInterface = interfaces.next()
}
