/*
 * Describes one server decoded by kotlinx.serialization; property names are the serialized keys,
 * and a missing city, load or capacity takes its default.
 */
package world.osaimdev.vpn.data

import kotlinx.serialization.Serializable

@Serializable
data class Server(
    val id: Int,
    val name: String,
    val country_code: String,
    val city: String?=null,
    val premium_only: Boolean,
    val healthy: Boolean,
    val locked: Boolean,
    val available: Boolean,
    val load: Int = 0,
    val capacity: Int = 1
)
