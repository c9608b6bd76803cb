/*
 * Client-only incoming message with a session id and the server's IP and port, decoded when the
 * message's type name is "session_id".
 */
package ai.ixdavel.oasis

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

/**
 * The class-level serial name is the tag that picks this subtype when an incoming message is
 * decoded polymorphically.
 */
@Serializable
@SerialName("session_id")
@Environment(EnvType.CLIENT)
internal data class MirageIncomingSessionIdMessage(
    @SerialName("session_id")
    val session_id: String,
    @SerialName("server_port")
    val server_port: Int,
    @SerialName("server_ip")
    val server_ip: String,
) : MirageIncomingMessage
