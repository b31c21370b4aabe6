package info.melromex.app.ui

private object TicketItemNoKey : (Any) -> Any? {
    /**
     * Ignores the item and always yields null.
     */
    override fun invoke(item: Any) = null
}
