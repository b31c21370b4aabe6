/*
 * Turns a tunnel-state flow into a Boolean flow by wrapping each downstream collector in
 * StatusMapCollector.
 */
package info.melromex.app.vpn

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StatusFlow(
    private val source: Flow<TunnelState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(StatusMapCollector(collector))
    }
}
