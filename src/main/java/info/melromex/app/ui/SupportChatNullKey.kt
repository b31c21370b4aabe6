/*
 * Function object that returns null for any item passed to it.
 */
package info.melromex.app.ui

private object SupportChatNullKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
