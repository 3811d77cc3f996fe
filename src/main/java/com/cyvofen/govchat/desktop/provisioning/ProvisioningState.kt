package com.cyvofen.govchat.desktop.provisioning

import com.cyvofen.govchat.data.remote.model.ProvisionMessage

/**
 * Represents the various states of the desktop provisioning process.
 */
sealed interface ProvisioningState {
    /** Initial or idle state, ready to start provisioning. */
    data object Idle : ProvisioningState

    /** Initializing the provisioning process. */
    data object Initializing : ProvisioningState

    /**
     * Waiting for the user to scan the QR code with their primary device.
     * @param qrUrl The URL to be encoded in the QR code.
     * @param provisioningUuid The UUID used for this pairing session.
     */
    data class AwaitingScan(
        val qrUrl: String,
        val provisioningUuid: String
    ) : ProvisioningState

    /**
     * Linking token received from the primary device.
     * @param message The received ProvisionMessage.
     * @param suggestedDeviceName The suggested device name.
     */
    data class LinkingTokenReceived(
        val message: ProvisionMessage,
        val suggestedDeviceName: String
    ) : ProvisioningState

    /** Finalizing the provisioning process. */
    data object Completing : ProvisioningState

    /** 
     * Provisioning complete. 
     * @param deviceId The device ID for this device.
     * @param userId The associated user account ID.
     * @param sessionToken The session token for API communication.
     * @param deviceName The name of this device.
     * @param generatedBundle The newly generated keys bundle.
     */
    data class LinkingComplete(
        val deviceId: Int,
        val userId: String,
        val sessionToken: String,
        val deviceName: String,
        val generatedBundle: GeneratedBundle
    ) : ProvisioningState

    /** 
     * An error occurred during provisioning. 
     * @param message User-friendly error message.
     * @param cause The throwable that caused the failure.
     */
    data class Failed(
        val message: String,
        val cause: Throwable
    ) : ProvisioningState
}
