/*
 * Serializable rx, tx and seconds counters, each defaulting to zero when absent.
 */
package world.osaimdev.vpn.data

import kotlinx.serialization.Serializable

@Serializable
data class Usage(val rx: Long = 0, val tx: Long = 0, val seconds: Long = 0)
