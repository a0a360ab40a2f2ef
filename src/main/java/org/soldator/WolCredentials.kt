/*
 * Fetches saved passwords from the platform credential manager and offers new ones for saving,
 * returning fetch results to deliver under a request id. request keeps one outstanding fetch,
 * tracked by its CancellationSignal, and every reply path first checks that this signal is still
 * pending, so a replaced or cancelled fetch does not reach deliver. save offers and forgets, only
 * logging refusals. Both do nothing while the activity is finishing or destroyed, and a manager
 * that failed to create turns each request into an immediate error.
 */
package org.soldator

import android.app.Activity
import android.os.CancellationSignal
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPasswordOption
import androidx.credentials.PasswordCredential
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException

/**
 * Loads and saves Westwood Online credentials through the system
 * [CredentialManager].
 */
class WolCredentials(
    private val activity: Activity,
    private val deliver: (requestId: Long, username: String?, password: String?, error: String?) -> Unit,
) {
    /**
     * A failure during creation leaves this null instead of failing the constructor.
     */
    private val manager: CredentialManager? = try {
        CredentialManager.create(activity)
    } catch (e: Throwable) {
        Log.w("Soldator", "credential manager unavailable: ${e.javaClass.simpleName}")
        null
    }

    /** Signal of the outstanding request; callbacks for any other signal are ignored. */
    private var pendingGet: CancellationSignal? = null

    /**
     * Asks for a saved password; the credential or an error goes to
     * [deliver] with [requestId].
     */
    fun request(requestId: Long) {
        // A finishing activity gets no reply at all for this id.
        if (activity.isFinishing || activity.isDestroyed) return
        // A new request replaces the pending one.
        cancelRequest()
        // Copied to a local so the null check narrows it.
        val manager = this.manager
        if (manager == null) {
            deliver(requestId, null, null, "credential manager unavailable")
            return
        }
        val signal = CancellationSignal()
        pendingGet = signal
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(GetPasswordOption())
            .build()
        try {
            // Callbacks run on the activity's main executor.
            manager.getCredentialAsync(
                activity,
                request,
                signal,
                ContextCompat.getMainExecutor(activity),
                object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                    override fun onResult(result: GetCredentialResponse) {
                        // Identity check: a later request or cancelRequest has replaced or cleared
                        // pendingGet, so this stale result is dropped.
                        if (pendingGet !== signal) return
                        pendingGet = null
                        val credential = result.credential
                        if (credential is PasswordCredential) {
                            deliver(
                                requestId,
                                credential.id,
                                credential.password,
                                null,
                            )
                        } else {
                            // Only password credentials are used; any other type is reported as an
                            // error.
                            deliver(requestId, null, null, "unsupported credential")
                        }
                    }

                    override fun onError(error: GetCredentialException) {
                        if (pendingGet !== signal) return
                        pendingGet = null
                        // The exception's type string becomes the error.
                        deliver(requestId, null, null, error.type)
                    }
                },
            )
        } catch (e: Throwable) {
            // A failure thrown by the call itself is reported only while this request is still
            // pending.
            if (pendingGet !== signal) return
            pendingGet = null
            deliver(requestId, null, null, e.javaClass.simpleName)
        }
    }

    fun cancelRequest() {
        // pendingGet is cleared before cancelling, so the identity check ignores any callback the
        // cancel triggers.
        val pending = pendingGet ?: return
        pendingGet = null
        // Errors thrown by cancel are ignored.
        try { pending.cancel() } catch (e: Throwable) {}
    }

    /** Offers to save the credentials; empty values are ignored. */
    fun save(name: String, password: String) {
        if (name.isEmpty() || password.isEmpty()) return
        if (activity.isFinishing || activity.isDestroyed) return
        val manager = this.manager ?: return
        try {
            manager.createCredentialAsync(
                activity,
                CreatePasswordRequest(name, password),
                null,
                ContextCompat.getMainExecutor(activity),
                object : CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> {
                    // A successful save needs no reply.
                    override fun onResult(result: CreateCredentialResponse) {}
                    override fun onError(error: CreateCredentialException) {
                        Log.w("Soldator", "credential save refused: ${error.type}")
                    }
                },
            )
        } catch (e: Throwable) {
            Log.w("Soldator", "credential save failed: ${e.javaClass.simpleName}")
        }
    }
}
