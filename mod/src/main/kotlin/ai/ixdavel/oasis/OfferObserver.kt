/*
 * Handles the result of creating an offer. On success the same rewritten offer goes to
 * setLocalDescription and to LocalDescriptionObserver, so the SDP set locally is the one later
 * sent; failure is only logged.
 */
package ai.ixdavel.oasis

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.RTCSessionDescription

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

@Environment(EnvType.CLIENT)
class OfferObserver :
    CreateSessionDescriptionObserver {
    override fun onSuccess(description: RTCSessionDescription) {
        OasisClient.printDebug("Created offer: $description")

        // Set local description, as rewritten by SdpTweaker
        val offer = SdpTweaker.modifyOffer(description)
        OasisClient.peerConnection!!.setLocalDescription(offer, LocalDescriptionObserver(offer))
    }

    override fun onFailure(error: String) {
        OasisClient.printDebug("Failed to create offer: $error")
    }
}
