package adapters

import io.nekohasekai.libbox.StringIterator

/** Hands a list to libbox item by item, moving [step] items on after each one read. */
class StringListIterator(
    private val items: List<String>,
    private val step: Int,
) : StringIterator {
    private var index = 0

    override fun hasNext(): Boolean = index < items.size

    override fun next(): String = items[index].also { index += step }
}
