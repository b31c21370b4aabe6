/*
 * Renders a bold heading and one full-width button per entry of the offers array. Tapping a button
 * launches a coroutine in the given scope that claims that offer's id, shows a message chosen by
 * the returned status, reloads the reward state into data and then refreshes the model. Any
 * exception along that path is turned into text by rewardError and stored in error rather than
 * propagated.
 */
package info.melromex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import info.melromex.app.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun ColumnScope.offerList(
    offers: JSONArray,
    scope: CoroutineScope,
    model: AppViewModel,
    data: MutableState<JSONObject?>,
    error: MutableState<String?>,
) {
    Text("Ваши скидки", fontWeight = FontWeight.Bold)
    for (index in 0 until offers.length()) {
        val offer = offers.getJSONObject(index)
        // The lambda is remembered per scope, model and offer, so recompositions reuse it and a
        // different offer object gets its own.
        val click: () -> Unit = remember(scope, model, offer) {
            {
                scope.launch {
                    try {
                        val result = model.rewardClaim(offer.getInt("id"))
                        // Every status other than already_claimed, including a missing status
                        // field, is reported as a fresh activation.
                        model.inform(
                            if (result.optString("status") == "already_claimed") {
                                "Эта скидка уже была активирована"
                            } else {
                                "Скидка активирована на следующую покупку"
                            },
                        )
                        // refresh runs only after the new state has been read; a failure there
                        // skips it and lands in error.
                        data.value = model.rewardState()
                        model.refresh()
                    } catch (e: Exception) {
                        error.value = rewardError(e)
                    }
                }
            }
        }
        MelromexOutlinedButton(click, Modifier.fillMaxWidth()) {
            Text("Скидка ${offer.getInt("percent")}% · Применить")
        }
    }
}
