package com.cyvofen.govchat.desktop.ui

/**
 * Gives every index a null content type, so all items share one type.
 */
internal class ThreadPaneNullContentType(private val items: List<Any?>) : (Int) -> Any? {
    // Reads the item so the index is bounds-checked, but every item gets the same null content type.
    override fun invoke(index: Int): Any? = items[index].let { null }
}
