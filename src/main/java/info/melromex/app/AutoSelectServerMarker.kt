package info.melromex.app

/** Переводит выбор сервера на автоматический режим — сразу сохраняет в хранилище. */
class AutoSelectServerMarker(private val model: AppViewModel) {
    /**
     * Only the selection mode is written; other stored server keys stay untouched.
     */
    fun mark() {
        model.repo.vault.put("server.selection_mode", "auto")
    }
}
