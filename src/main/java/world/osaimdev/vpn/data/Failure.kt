/*
 * Serializable record pairing a stage and message with a nullable server id.
 */
package world.osaimdev.vpn.data

import kotlinx.serialization.Serializable

@Serializable
data class Failure(val stage: String, val message: String, val serverId: Int?)
