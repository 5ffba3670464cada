/*
 * Holds an error message for kotlinx serialization; when the error field is absent, decoding falls
 * back to "unknown".
 */
package world.osaimdev.vpn.data

import kotlinx.serialization.Serializable

@Serializable
data class Err(val error: String = "unknown")
