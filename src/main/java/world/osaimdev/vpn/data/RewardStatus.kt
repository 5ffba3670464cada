/*
 * Serializable reward outcome, where seconds falls back to zero when absent from decoded input.
 */
package world.osaimdev.vpn.data

import kotlinx.serialization.Serializable

@Serializable
data class RewardStatus(
    val granted: Boolean,
    val seconds: Int = 0,
)
