/*
 * Drives the client side of the server web socket session. On open it sets up the peer connection,
 * fills the shared user agent map and sends an initialize_session message. Incoming text is
 * buffered until its last part and then handed whole to OasisClient.handleMessage. Close and error
 * both post a chat message and stop the client, while the other handlers call request(1) to keep
 * messages flowing.
 */
package ai.ixdavel.oasis

import java.net.http.WebSocket
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_124
import net.minecraft.class_2561

@Environment(EnvType.CLIENT)
class OasisWebSocketListener(private val accessKey: String) : WebSocket.Listener {
    /**
     * Collects the parts of one text message and is replaced with a fresh builder once the last
     * part is handled.
     */
    var message = StringBuilder()

    override fun onOpen(webSocket: WebSocket) {
        OasisClient.printDebug("WebSocket opened")

        // Send initialize session message
        val sessionId = UUID.randomUUID().toString()
        OasisClient.printDebug("Session ID: $sessionId")

        OasisClient.setupPeerConnection()
        // These entries must be set before the message below copies userAgent into its user_agent
        // object.
        OasisClient.userAgent["width"] =
            JsonPrimitive(OasisClient.minecraftClient.method_22683().method_4489())
        OasisClient.userAgent["height"] =
            JsonPrimitive(OasisClient.minecraftClient.method_22683().method_4506())

        // A new random session id is made each time the socket opens. An empty access key selects
        // "miragecraft-guest" and any other key selects "miragecraft", and the key is sent either
        // way.
        webSocket.sendText(
            Json.encodeToString(
                JsonObject(
                    mapOf(
                        "type" to JsonPrimitive("initialize_session"),
                        "session_id" to JsonPrimitive(sessionId),
                        "fps" to JsonPrimitive(FPS_NUMERATOR / FPS_DENOMINATOR),
                        "prompt" to JsonPrimitive(PROMPT_LIST[OasisClient.currentPromptIndex]),
                        "product" to JsonPrimitive(
                            if (accessKey.isEmpty()) "miragecraft-guest" else "miragecraft"
                        ),
                        "access_key" to JsonPrimitive(accessKey),
                        "interpolate" to JsonPrimitive(true),
                        "super_resolution" to JsonPrimitive(false),
                        "user_agent" to JsonObject(OasisClient.userAgent),
                    )
                )
            ),
            true
        )

        webSocket.request(1)
    }

    override fun onClose(
        webSocket: WebSocket,
        statusCode: Int,
        reason: String
    ): CompletionStage<*> {
        OasisClient.printDebug("WebSocket closed for reason: $reason")

        // Only the exact reason "Invalid access key" reaches the user; any other reason, including
        // an empty one, becomes "Failed to connect to the server".
        val reason = if (reason == "Invalid access key") reason else "Failed to connect to the server"

        OasisClient.sendChatMessage(
            class_2561.method_43470(
                reason
            ).method_27695(class_124.field_1061, class_124.field_1067)
        )
        OasisClient.stop()

        return CompletableFuture.completedFuture(null)
    }

    override fun onError(webSocket: WebSocket, error: Throwable) {
        OasisClient.printDebug("WebSocket error: $error")
        // No close follows an error, so the session ends here as after a failed close.
        OasisClient.sendChatMessage(
            class_2561.method_43470("Failed to connect to the server")
                .method_27695(class_124.field_1061, class_124.field_1067)
        )
        OasisClient.stop()
    }

    override fun onText(
        webSocket: WebSocket,
        msg: CharSequence,
        last: Boolean
    ): CompletionStage<Any> {
        OasisClient.printDebug("WebSocket message: $last ${msg.length} | $msg")
        message.append(msg)

        // For example, parts "ab" (last false) then "cd" (last true) hand "abcd" to handleMessage
        // once, and the next message starts from an empty builder.
        if (last) {
            OasisClient.handleMessage(message.toString())
            this.message = StringBuilder()
        }
        // Requested after every part, final or not, so the next part or message can arrive.
        webSocket.request(1)
        return CompletableFuture.completedFuture(null)
    }
}
