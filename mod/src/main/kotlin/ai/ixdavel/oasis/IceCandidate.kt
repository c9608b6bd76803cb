package ai.ixdavel.oasis

import kotlinx.serialization.Serializable
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

/**
 * The nested candidate object of both "ice-candidate" messages, under the same keys that
 * OasisClientPeerConnectionObserver.onIceCandidate writes.
 */
@Serializable
@Environment(EnvType.CLIENT)
internal data class IceCandidate(
    val candidate: String,
    val sdpMid: String,
    val sdpMLineIndex: Int,
)
