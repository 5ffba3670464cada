/*
 * Serializable reply whose ok flag defaults to true and whose remaining seconds default to null.
 */
package world.osaimdev.vpn.data

import kotlinx.serialization.Serializable

@Serializable
data class HbResp(val ok: Boolean = true, val remainingSeconds: Long? = null)
