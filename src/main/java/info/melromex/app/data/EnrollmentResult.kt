/*
 * The enrollment outcome: either consent to the listed documents is needed, or setup is ready.
 */
package info.melromex.app.data

sealed class EnrollmentResult {
    data class ConsentRequired(val documents: List<String>) : EnrollmentResult()
    data class Ready(val trialStatus: String, val welcomeBonusKopeks: Int) : EnrollmentResult()
}
