/*
 * Sealed base type that kotlinx.serialization decodes polymorphically, choosing a subtype by its
 * SerialName.
 */
package ai.ixdavel.oasis

import kotlinx.serialization.Serializable
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

@Environment(EnvType.CLIENT)
@Serializable
internal sealed interface MirageIncomingMessage
