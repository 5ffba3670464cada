package world.osaimdev.vpn

import world.osaimdev.vpn.data.Server

/** Maps a list index to the content type of the item at that index. */
class ServersItemsContentType(
    private val contentType: (Server) -> Any?,
    private val items: List<Server>,
) : (Int) -> Any? {
    /**
     * Index must be within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
