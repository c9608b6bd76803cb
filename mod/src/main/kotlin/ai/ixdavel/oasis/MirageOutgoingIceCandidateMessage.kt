/*
 * Client-only outgoing message that wraps a single ICE candidate and is encoded under the type
 * name "ice-candidate".
 */
package ai.ixdavel.oasis

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

@Serializable
@SerialName("ice-candidate")
@Environment(EnvType.CLIENT)
internal data class MirageOutgoingIceCandidateMessage(
    val candidate: IceCandidate,
) : MirageOutgoingMessage
