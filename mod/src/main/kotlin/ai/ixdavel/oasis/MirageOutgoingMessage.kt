/*
 * Sealed serializable root for client-only outgoing messages, so each subtype is encoded
 * polymorphically under its serial name.
 */
package ai.ixdavel.oasis

import kotlinx.serialization.Serializable
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

@Serializable
@Environment(EnvType.CLIENT)
internal sealed interface MirageOutgoingMessage
