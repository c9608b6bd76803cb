/*
 * Client-only serializable message carrying an SDP string, tagged "offer" when encoded
 * polymorphically as a MirageOutgoingMessage.
 */
package ai.ixdavel.oasis

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

@Serializable
@Environment(EnvType.CLIENT)
@SerialName("offer")
data class MirageOutgoingOfferMessage(val sdp: String) : MirageOutgoingMessage
