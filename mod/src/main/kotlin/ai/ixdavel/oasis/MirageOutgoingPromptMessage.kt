/*
 * Client-only serializable message carrying prompt text and an enhance_prompt flag, tagged
 * "prompt" when encoded polymorphically as a MirageOutgoingMessage; property names become the
 * serialized keys verbatim.
 */
package ai.ixdavel.oasis

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

@Serializable
@Environment(EnvType.CLIENT)
@SerialName("prompt")
data class MirageOutgoingPromptMessage(val prompt: String, val enhance_prompt: Boolean) :
    MirageOutgoingMessage
