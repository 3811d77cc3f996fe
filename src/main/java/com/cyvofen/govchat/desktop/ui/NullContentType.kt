/*
 * A content-type function that ignores its item and always returns null.
 */
package com.cyvofen.govchat.desktop.ui

object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
