/*
 * After 1.5 s, background-refreshes unless a newer operation began or state is busy.
 */
package info.melromex.app

import kotlinx.coroutines.delay

internal suspend fun refreshAfterConnectBody(viewModel: AppViewModel, generation: Long) {
    delay(1500)
    if (generation == viewModel.operationGeneration && !viewModel.mutable.value.busy) viewModel.refreshInBackground(false, true, false)
}
