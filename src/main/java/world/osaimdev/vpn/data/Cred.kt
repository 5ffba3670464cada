/*
 * Serializable email and password pair; both fields are required and non-null.
 */
package world.osaimdev.vpn.data

import kotlinx.serialization.Serializable

@Serializable
data class Cred(val email: String, val password: String)
