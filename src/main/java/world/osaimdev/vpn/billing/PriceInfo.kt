/*
 * Holds formatted subscription prices for display; introPrice is null without an intro phase.
 */
package world.osaimdev.vpn.billing

data class PriceInfo(val introPrice: String?, val recurringPrice: String, val period: String)
