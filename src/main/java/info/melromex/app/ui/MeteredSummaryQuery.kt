/*
 * Suspending function value that hands each catalog ID to AppViewModel.meteredSummary, with no
 * caching or error handling.
 */
package info.melromex.app.ui

import info.melromex.app.AppViewModel
import info.melromex.app.data.MeteredSummary
import java.util.UUID

internal class MeteredSummaryQuery(private val model: AppViewModel) : suspend (UUID) -> MeteredSummary {

    override suspend fun invoke(catalogId: UUID): MeteredSummary = model.meteredSummary(catalogId)
}
