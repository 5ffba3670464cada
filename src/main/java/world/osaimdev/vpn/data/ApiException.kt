package world.osaimdev.vpn.data

/** An API error carrying its code and message. */
class ApiException(val code: Int, val error: String) : Exception(error)
