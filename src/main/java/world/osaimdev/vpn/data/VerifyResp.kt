/*
 * Serializable result with a required premium flag and an optional state, defaulting to null.
 */
package world.osaimdev.vpn.data

import kotlinx.serialization.Serializable

@Serializable
data class VerifyResp(val premium: Boolean, val state: String? = null)
