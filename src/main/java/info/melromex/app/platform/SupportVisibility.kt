package info.melromex.app.platform

/**
 * The support ticket that is on screen, if any: a reply to it is marked seen without a
 * notification.
 */
object SupportVisibility {
    @Volatile var visible: Boolean = false
    @Volatile var ticketId: Int? = null
}
