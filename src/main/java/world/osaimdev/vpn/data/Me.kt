/*
 * Serializable account state: email, premium flag, optional remaining seconds, reward counters and
 * usage.
 */
package world.osaimdev.vpn.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from decoded input.
 */
@Serializable
data class Me(
    val email: String,
    val premium: Boolean,
    val remainingSeconds: Long? = null,
    val rewardsToday: Int = 0,
    val maxRewardsPerDay: Int = 0,
    val rewardMinutes: Int = 15,
    val today: Usage = Usage(),
    val month: Usage = Usage(),
)
