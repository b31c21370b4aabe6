/*
 * Loads the user's profile, account number, metered offer, balance and subscriptions by starting
 * the backend requests concurrently in one coroutine scope. It returns user, balance and
 * subscriptions as a Triple, and hands the parsed offer back through the passed reference.
 */
package info.melromex.app

import info.melromex.app.data.AccountIdentity
import info.melromex.app.data.MeteredOffer

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import org.json.JSONObject

private const val METERED_API = "/native/metered/status"

private suspend fun loadAccountData(viewModel: AppViewModel, priorUser: JSONObject?, offer: Ref.ObjectRef<MeteredOffer?>): Triple<JSONObject, Long, List<JSONObject>> = coroutineScope {
    // Not wrapped in runCatching, so a failure here propagates and coroutineScope cancels the
    // other requests.
    val userTask = async { JSONObject(viewModel.repo.api("/auth/miniapp/me")) }
    // A failed request or a blank account_id both give null, so later fallbacks apply.
    val walletTaskFuture = async { runCatching { JSONObject(viewModel.repo.api("/auth/status")).optString("account_id").takeIf(String::isNotBlank) }.getOrNull() }
    val meteredTaskFuture = async { JSONObject(viewModel.repo.api(METERED_API)).let(MeteredOffer::parse) }
    // -1 marks a balance that could not be loaded.
    val balanceTaskFuture = async { runCatching { JSONObject(viewModel.repo.api("/balance")).getLong("balance_kopeks") }.getOrDefault(-1L) }
    val subscriptionsTask = async {
        val subscriptionMap = linkedMapOf<Int, JSONObject>()
        listOf("/subscriptions", "/subscriptions/remnawave", "/subscriptions/metered", "/subscriptions/traffic").forEach { endpoint ->
            runCatching { JSONObject(viewModel.repo.api(endpoint)) }.onSuccess { response ->
                val array = response.optJSONArray("subscriptions") ?: return@onSuccess
                for (index in 0 until array.length()) {
                    val subscription = array.optJSONObject(index) ?: continue
                    // optInt gives 0 for a missing id, so id-less entries share one key. A later
                    // endpoint's entry with the same id overwrites an earlier one but keeps its
                    // first position.
                    subscriptionMap[subscription.optInt("id")] = subscription
                }
            }
        }
        subscriptionMap.values.toList()
    }
    val user = userTask.await()
    val backendId = user.optLong("id")
    val priorNumber = priorUser?.takeIf { backendId > 0 && it.optLong("id") == backendId }?.let(AccountIdentity::publicNumber)
    val walletNumber = walletTaskFuture.await()
    // The order of preference is the wallet id, then the number from the fresh user, then the
    // number from a prior user with the same positive id.
    val accountNumber = walletNumber ?: AccountIdentity.publicNumber(user) ?: priorNumber
    if (accountNumber != null) user.put("account_number", accountNumber)
    offer.element = meteredTaskFuture.await()
    // When the offer has a bonus above 0, the balance is fetched again after the offer call
    // instead of using the concurrent result.
    val balance = if ((offer.element?.bonus ?: 0) > 0) JSONObject(viewModel.repo.api("/balance")).getLong("balance_kopeks") else balanceTaskFuture.await()
    Triple(user, balance, subscriptionsTask.await())
}
