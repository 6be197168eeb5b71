package adapters

import io.nekohasekai.libbox.StringIterator

/** Hands a list to libbox item by item. */
class StringListIterator(
    private val items: List<String>,
) : StringIterator {
    private var index = 0

    override fun hasNext(): Boolean = index < items.size

    override fun next(): String = items[index++]
}
