package world.osaimdev.vpn

import world.osaimdev.vpn.data.Server

/** Maps a list index to the key of the item at that index. */
class ServersItemsKey(private val key: (Server) -> Any?, private val items: List<Server>) :
    (Int) -> Any? {
    /**
     * Index must be within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
