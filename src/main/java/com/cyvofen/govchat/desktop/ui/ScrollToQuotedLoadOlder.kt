/*
 * Loads older messages by calling the given callback and nothing else.
 */
package com.cyvofen.govchat.desktop.ui

internal fun scrollToQuotedLoadOlder(onLoadOlder: () -> Unit) {
    onLoadOlder()
}
