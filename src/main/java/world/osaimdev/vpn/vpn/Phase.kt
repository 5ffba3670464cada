/*
 * Lists the four connection phases tracked for a VPN session.
 */
package world.osaimdev.vpn.vpn

enum class Phase { DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING }
