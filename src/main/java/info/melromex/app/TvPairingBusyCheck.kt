/*
 * Reports true only while the app state is not busy.
 */
package info.melromex.app

internal class TvPairingBusyCheck : (AppState) -> Boolean {
    override operator fun invoke(state: AppState): Boolean = !state.busy
}
