/*
 * Models an incoming message that carries an IceCandidate and is decoded when the type tag reads
 * "ice-candidate".
 */
package ai.ixdavel.oasis

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

/**
 * Fabric loads this type only on the client side.
 */
@Environment(EnvType.CLIENT)
@Serializable
@SerialName("ice-candidate")
internal data class MirageIncomingIceCandidateMessage(
    val candidate: IceCandidate
) : MirageIncomingMessage
