/*
 * Records UPI plan payments in a Supabase "subscriptions" table, keeping each new row queued in
 * shared preferences until the server accepts it. record turns a UPI result into a row, queues it
 * and tries to send it. activePlan first flushes the queue, then reports the largest-quota active
 * plan with its latest expiry. Both read through activeRows, which falls back to the queue alone
 * when the server query fails.
 */
package com.melmelor.cloudstorage.storageapp.data

import android.content.Context
import android.util.Log
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.query.PostgrestQueryBuilder
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class BillingRepository(context: Context) {
    private val prefs = context.getSharedPreferences("billing", Context.MODE_PRIVATE)

    /**
     * Awaits Supabase.ready() before every query, so the client is only used once it is set up.
     */
    private suspend fun table(): PostgrestQueryBuilder {
        Supabase.ready()
        return Supabase.client.from("subscriptions")
    }

    // Active rows from the server plus active payments still kept on the phone.
    private suspend fun activeRows(now: Instant): List<Subscription> {
        val fromServer = try {
            table().select {
                filter {
                    eq("status", "active")
                    gt("expires_at", now.toString())
                }
                order("expires_at", Order.DESCENDING)
            }.decodeList<Subscription>()
        } catch (e: Exception) {
            // The error reaches the caller only when nothing is queued; otherwise queued rows
            // stand in for the server.
            if (unsaved().isEmpty()) throw e
            Log.w(TAG, "Couldn't load plans; using payments kept on the phone", e)
            emptyList()
        }
        val onPhone = unsaved().filter { it.status == "active" && Instant.parse(it.expiresAt) > now }
        // A row both queued and already on the server appears twice, which leaves the max-based
        // results below unchanged.
        return fromServer + onPhone
    }

    suspend fun activePlan(): ActivePlan {
        // Push payments kept on the phone before reading the plans.
        sendUnsaved()
        val active = activeRows(Clock.System.now())
        // Example: active rows for a 50 GB and a 100 GB plan yield the 100 GB plan; no active rows
        // yields Free with no expiry.
        val plan = active.map { Plan.byId(it.plan) }.maxByOrNull { it.quotaBytes } ?: return ActivePlan(Plan.Free, null)
        // Expiry is the latest among rows of the chosen plan only; max() cannot fail because that
        // plan came from at least one row.
        val expiry = active.filter { Plan.byId(it.plan) == plan }
            .map { Instant.parse(it.expiresAt) }.max()
        return ActivePlan(plan, expiry.toEpochMilliseconds())
    }

    suspend fun record(plan: Plan, txnRef: String, result: UpiResult, userSaysPaid: Boolean = false) {
        // Only a confirmed success is active at once; submitted payments, and unanswered ones the
        // user vouches for, wait as pending.
        val (status, upiTxnId, raw) = when (result) {
            is UpiResult.Success -> Triple("active", result.upiTxnId, result.raw)
            is UpiResult.Submitted -> Triple("pending", result.upiTxnId, result.raw)
            is UpiResult.Failed -> Triple("failed", null, result.raw)
            // No answer from the UPI app: trust the user's word that they paid.
            UpiResult.NoResponse -> Triple(if (userSaysPaid) "pending" else "failed", null, null)
        }
        Log.i(TAG, "UPI payment $txnRef for ${plan.id}: $status ($raw)")

        val row = Subscription(
            plan = plan.id,
            amount = plan.priceRupees.toDouble(),
            status = status,
            txnRef = txnRef,
            upiTxnId = upiTxnId,
            upiResponse = raw,
            expiresAt = (periodStart() + Plan.PERIOD_DAYS.days).toString(),
        )
        // Queued before sending, so a failed insert leaves the payment stored for a later retry.
        saveUnsaved(unsaved() + row)
        sendUnsaved()
    }

    // A new period starts when the latest active one ends, or now.
    private suspend fun periodStart(): Instant {
        val now = Clock.System.now()
        // A lookup failure is swallowed here, so the new period then starts now.
        val active = runCatching { activeRows(now) }.getOrDefault(emptyList())
        val latestExpiry = active.maxOfOrNull { Instant.parse(it.expiresAt) }
        return if (latestExpiry != null && latestExpiry > now) latestExpiry else now
    }

    /**
     * Drops every queued payment without sending it.
     */
    fun forgetUnsaved() = saveUnsaved(emptyList())

    private suspend fun sendUnsaved() {
        for (row in unsaved()) {
            try {
                table().insert(row)
            } catch (e: Exception) {
                // A duplicate key means the row is already on the server.
                if ("duplicate key" !in (e.message ?: "")) {
                    Log.w(TAG, "Couldn't save payment ${row.txnRef}; will retry", e)
                    continue
                }
            }
            // Rereads the queue and removes by txnRef, so rows queued meanwhile are kept.
            saveUnsaved(unsaved().filter { it.txnRef != row.txnRef })
        }
    }

    private fun unsaved(): List<Subscription> =
        prefs.getString(KEY_UNSAVED, null)
            ?.let { runCatching { json.decodeFromString(ListSerializer(Subscription.serializer()), it) }.getOrNull() }
            .orEmpty()

    /**
     * Lets stored rows with fields Subscription no longer has still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private fun saveUnsaved(rows: List<Subscription>) =
        prefs.edit().putString(KEY_UNSAVED, json.encodeToString(ListSerializer(Subscription.serializer()), rows)).apply()

    private companion object {
        const val KEY_UNSAVED = "unsaved_payments"
        const val TAG = "CloudBox"
    }
}
