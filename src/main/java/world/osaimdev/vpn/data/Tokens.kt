/*
 * Holds an access and refresh token pair, serializable with kotlinx.serialization.
 */
package world.osaimdev.vpn.data

import kotlinx.serialization.Serializable

@Serializable
data class Tokens(val accessToken: String, val refreshToken: String)
