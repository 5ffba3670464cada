package world.osaimdev.vpn.data

import kotlinx.serialization.Serializable

/**
 * Decoding requires a refreshToken key.
 */
@Serializable
data class Refresh(val refreshToken: String)
