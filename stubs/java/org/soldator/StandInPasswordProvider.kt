// Stand-in for the device's credential provider (a sign-in service), which is not part of this
// project: androidx.credentials finds it through a service's provider meta-data that the host
// registers. It saves offered passwords in memory and answers a get with the saved one.
package org.soldator

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CreatePasswordResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.PasswordCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import java.util.concurrent.Executor

class StandInPasswordProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val saved = synchronized(passwords) { passwords.entries.lastOrNull() }
        executor.execute {
            if (cancellationSignal?.isCanceled == true) return@execute
            if (saved == null) callback.onError(NoCredentialException("no saved password"))
            else callback.onResult(GetCredentialResponse(PasswordCredential(saved.key, saved.value)))
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute {
            if (request !is CreatePasswordRequest) {
                callback.onError(CreateCredentialUnsupportedException("passwords only"))
                return@execute
            }
            synchronized(passwords) {
                // The newest saved name answers the next get.
                passwords.remove(request.id)
                passwords[request.id] = request.password
            }
            callback.onResult(CreatePasswordResponse())
        }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        synchronized(passwords) { passwords.clear() }
        executor.execute { callback.onResult(null) }
    }

    companion object {
        /** Saved name to password; a new instance serves every call, so they live here. */
        val passwords = LinkedHashMap<String, String>()
    }
}
