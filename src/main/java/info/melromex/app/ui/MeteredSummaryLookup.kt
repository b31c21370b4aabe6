/*
 * Turns the view model's metered summary fetch into a suspending function value; results and
 * exceptions pass straight through.
 */
package info.melromex.app.ui

import info.melromex.app.AppViewModel
import info.melromex.app.data.MeteredSummary
import java.util.UUID

internal class MeteredSummaryLookup(
    private val model: AppViewModel
) : suspend (UUID) -> MeteredSummary {

    override suspend fun invoke(catalogId: UUID): MeteredSummary {
        return model.meteredSummary(catalogId)
    }
}
