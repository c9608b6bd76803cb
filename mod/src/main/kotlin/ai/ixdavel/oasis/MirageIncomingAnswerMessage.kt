package ai.ixdavel.oasis

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

/**
 * Decoded when the incoming message's type discriminator is "answer"; sdp is the service's answer
 * to the offer.
 */
@Environment(EnvType.CLIENT)
@Serializable
@SerialName("answer")
internal data class MirageIncomingAnswerMessage(
    val sdp: String
) : MirageIncomingMessage
