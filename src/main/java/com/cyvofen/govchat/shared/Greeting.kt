/*
 * Supplies a product name constant and a greeting string built from it.
 */
package com.cyvofen.govchat.shared

object Greeting {
    const val PRODUCT = "ØmniiaSec"

    fun hello(): String = "$PRODUCT shared module is wired."
}
