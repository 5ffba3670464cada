package world.osaimdev.vpn

/** Default content type for list items: none for every item. */
class ServersItemsNullContentType : (Any?) -> Any? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
