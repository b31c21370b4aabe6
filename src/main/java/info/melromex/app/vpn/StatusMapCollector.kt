/*
 * Forwards each tunnel state downstream as true when its status is CONNECTED, otherwise false.
 */
package info.melromex.app.vpn

import kotlinx.coroutines.flow.FlowCollector

class StatusMapCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<TunnelState> {
    override suspend fun emit(value: TunnelState) {
        collector.emit(value.status == TunnelStatus.CONNECTED)
    }
}
