/*
 * Logs whether the peer connection accepted the remote session description; neither outcome starts
 * any further step.
 */
package ai.ixdavel.oasis

import dev.onvoid.webrtc.SetSessionDescriptionObserver

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

@Environment(EnvType.CLIENT)
class RemoteDescriptionObserver : SetSessionDescriptionObserver {
    override fun onSuccess() {
        OasisClient.printDebug("Set remote description")
    }

    override fun onFailure(error: String) {
        OasisClient.printDebug("Failed to set remote description: $error")
    }
}
