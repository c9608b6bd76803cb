/*
 * Sealed, serializable root of the client-only session-creation replies, so kotlinx serialization
 * picks the subtype by discriminator, such as "error".
 */
package ai.ixdavel.oasis

import kotlinx.serialization.Serializable
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

@Serializable
@Environment(value = EnvType.CLIENT)
sealed interface CreateSessionResponse
