/*
 * Three traffic periods, each pairing a label with a day count.
 */
package info.melromex.app.ui

enum class TrafficPeriod(val label: String, val days: Long) {
    Day("День", 1),
    Week("Неделя", 7),
    Month("Месяц", 30)
}
