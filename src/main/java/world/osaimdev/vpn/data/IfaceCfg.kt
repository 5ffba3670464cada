/*
 * Serializable pair of address and DNS strings, both required because neither has a default.
 */
package world.osaimdev.vpn.data

import kotlinx.serialization.Serializable

@Serializable
data class IfaceCfg(val address: String, val dns: String)
