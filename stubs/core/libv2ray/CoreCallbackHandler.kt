/* Stand-in for the native core binding's callback interface (see Libv2ray.kt). */
package libv2ray

interface CoreCallbackHandler {
    fun startup(): Long
    fun shutdown(): Long
    fun onEmitStatus(p0: Long, p1: String?): Long
}
