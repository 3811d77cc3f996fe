/*
 * Unchecked exception that carries only a message string.
 */
package com.cyvofen.govchat.desktop.provisioning

class ProvisioningDecryptException(message: String) : RuntimeException(message)
