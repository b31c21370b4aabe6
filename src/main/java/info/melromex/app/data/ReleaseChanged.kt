/*
 * Exception whose fixed message tells the user a new version was published.
 */
package info.melromex.app.data

class ReleaseChanged :
    IllegalStateException(
        "Опубликована новая версия. Обновите сведения о релизе.",
    )
