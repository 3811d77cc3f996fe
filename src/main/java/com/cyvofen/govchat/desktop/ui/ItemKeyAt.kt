/*
 * Turns an item-to-key function into an index lookup over the given list.
 */
package com.cyvofen.govchat.desktop.ui

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
