/*
 * Holds a failed reply to a session-creation request with its error messages, as one client-only
 * subtype of the sealed response.
 */
package ai.ixdavel.oasis

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

/**
 * SerialName sets the polymorphic type discriminator to "error" in place of the fully qualified
 * class name.
 */
@Serializable
@SerialName("error")
@Environment(EnvType.CLIENT)
data class CreateSessionError(val errorMessages: List<String>) : CreateSessionResponse
