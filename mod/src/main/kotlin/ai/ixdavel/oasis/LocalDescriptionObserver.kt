/*
 * Reports the result of setting the local session description. On success it sends the stored
 * offer's SDP to the server as an "offer" JSON message over the shared web socket; on failure it
 * only logs. The description is kept from construction because the success callback carries none.
 */
package ai.ixdavel.oasis

import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

@Environment(EnvType.CLIENT)
class LocalDescriptionObserver(private val description: RTCSessionDescription) :
    SetSessionDescriptionObserver {
    override fun onSuccess() {
        OasisClient.printDebug("Set local description")

        // Send offer over web socket after setting local description
        val offerMessage = JsonObject(
            mapOf(
                "type" to JsonPrimitive("offer"),
                "sdp" to JsonPrimitive(description.sdp)
            )
        )
        OasisClient.webSocket!!.sendText(Json.encodeToString(JsonObject.serializer(), offerMessage), true)
        // Asks the socket to deliver one more incoming message, which the listener will not
        // receive until requested.
        OasisClient.webSocket!!.request(1)
    }

    override fun onFailure(error: String) {
        OasisClient.printDebug("Failed to set local description: $error")
    }
}
