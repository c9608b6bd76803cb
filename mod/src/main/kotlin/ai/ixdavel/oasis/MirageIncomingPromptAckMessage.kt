/*
 * Models an incoming acknowledgement for a prompt, reporting whether it succeeded and an optional
 * error.
 */
package ai.ixdavel.oasis

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

/**
 * Chosen when the type tag reads "prompt_ack"; an absent error field decodes as null.
 */
@Environment(EnvType.CLIENT)
@Serializable
@SerialName("prompt_ack")
internal data class MirageIncomingPromptAckMessage(
    val prompt: String,
    val success: Boolean,
    val error: String? = null
) : MirageIncomingMessage
