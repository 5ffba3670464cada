package world.osaimdev.vpn.data

import kotlinx.serialization.Serializable

/**
 * Visible only within this file; decoding requires a refreshToken key.
 */
@Serializable
private data class Refresh(val refreshToken: String)
