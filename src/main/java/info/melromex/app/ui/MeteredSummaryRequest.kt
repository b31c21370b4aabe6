/*
 * Forwards each catalog ID to model.meteredSummary, so the model can be passed around as a suspend
 * function.
 */
package info.melromex.app.ui

import info.melromex.app.AppViewModel
import info.melromex.app.data.MeteredSummary
import java.util.UUID

internal class MeteredSummaryRequest(
    private val model: AppViewModel
) : suspend (UUID) -> MeteredSummary {

    override suspend fun invoke(catalogId: UUID): MeteredSummary {
        return model.meteredSummary(catalogId)
    }
}
