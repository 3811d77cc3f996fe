/*
 * Computes each index's key by passing the index and its item to key.
 */
package com.cyvofen.govchat.desktop.ui

internal class ThreadPaneItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
