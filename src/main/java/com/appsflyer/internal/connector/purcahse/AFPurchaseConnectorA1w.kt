/*
 * Passes the outcome of a purchase validation call to the subscription validation listener of the
 * held PurchaseClient. Each callback first finds that listener through reflection:
 * AFPurchaseConnectorA1y.getPriceAmountMicros supplies a Class, and a static method on it is
 * invoked with the client. If the listener is null, nothing is reported. Transport errors and
 * unsuccessful responses go to the listener's onFailure. A successful response is first converted
 * by a second reflective static call and then passed to onResponse.
 */
package com.appsflyer.internal.connector.purcahse

import android.os.Process
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.appsflyer.PurchaseHandler
import com.appsflyer.api.PurchaseClient
import com.appsflyer.internal.components.network.http.ResponseNetwork

/**
 * Holds the client whose listener gets the result, and passes the same instance to every
 * reflective lookup.
 */
class AFPurchaseConnectorA1w(private val purchaseClient: PurchaseClient) :
    PurchaseHandler.PurchaseValidationCallback {
    /**
     * Reports an error that stopped the call from finishing, with a fixed message and e as the
     * cause.
     */
    override fun onFailure(e: Throwable) {
        // Looks up the subscription validation listener for this client
        val listener = try {
            (AFPurchaseConnectorA1y.getPriceAmountMicros(
                ExpandableListView.getPackedPositionType(0L),
                TextUtils.getTrimmedLength("").toChar(),
                (ViewConfiguration.getEdgeSlop() shr 16) + 64
            ) as Class<*>)
                .getMethod(
                    "getPriceAmountMicros",
                    AFPurchaseConnectorA1y.getPriceAmountMicros(
                        View.resolveSize(0, 0),
                        (ViewConfiguration.getScrollBarFadeDuration() shr 16).toChar(),
                        63 - TextUtils.lastIndexOf("", '0', 0, 0)
                    ) as Class<*>
                )
                .invoke(null, purchaseClient) as PurchaseClient.SubscriptionPurchaseValidationResultListener?
        } catch (t: Throwable) {
            // Method.invoke wraps an exception thrown by its target in InvocationTargetException,
            // so the cause is rethrown instead. An error with no cause, such as a failed cast or
            // method lookup, is rethrown as it is.
            throw t.cause ?: t
        }
        // With no listener, e is dropped silently.
        listener?.onFailure("[PurchaseConnector]: Communication exception", e)
    }

    /**
     * Chooses a path from response.isSuccessful: a successful response is parsed reflectively, and
     * any other response is reported using its body.
     */
    override fun onResponse(response: ResponseNetwork<String>) {
        // Looks up the subscription validation listener for this client
        val listener = try {
            (AFPurchaseConnectorA1y.getPriceAmountMicros(
                TextUtils.lastIndexOf("", '0', 0, 0) + 1,
                TextUtils.getOffsetAfter("", 0).toChar(),
                64 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)
            ) as Class<*>)
                .getMethod(
                    "getPriceAmountMicros",
                    AFPurchaseConnectorA1y.getPriceAmountMicros(
                        View.getDefaultSize(0, 0),
                        (-1 - ExpandableListView.getPackedPositionChild(0L)).toChar(),
                        (Process.myPid() shr 22) + 64
                    ) as Class<*>
                )
                .invoke(null, purchaseClient) as PurchaseClient.SubscriptionPurchaseValidationResultListener?
        } catch (t: Throwable) {
            // Unwraps the exception in the same way as in onFailure.
            throw t.cause ?: t
        }
        // The listener is checked first, so with no listener the response is never parsed.
        if (listener != null) {
            if (response.isSuccessful) {
                // Parses the validation result out of the response
                val result = try {
                    (AFPurchaseConnectorA1y.getPriceAmountMicros(
                        (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 64,
                        TextUtils.indexOf("", "").toChar(),
                        Gravity.getAbsoluteGravity(0, 0) + 64
                    ) as Class<*>)
                        .getMethod("getOriginalPriceAmountMicros", ResponseNetwork::class.java)
                        .invoke(null, response)
                } catch (t: Throwable) {
                    // An exception thrown inside the parse method leaves onResponse unwrapped, and
                    // the listener is not told of it.
                    throw t.cause ?: t
                }
                // uncheckedCast matches the untyped result of invoke to the type of the listener's
                // parameter.
                listener.onResponse(uncheckedCast(result))
            } else {
                // The body serves as the failure message, and no throwable is passed because the
                // call itself finished.
                listener.onFailure(response.body, null)
            }
        }
    }
}

// Hands a reflectively obtained value to a typed parameter
@Suppress("UNCHECKED_CAST")
private fun <T> uncheckedCast(value: Any?): T = value as T
