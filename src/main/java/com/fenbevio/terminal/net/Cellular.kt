package com.fenbevio.terminal.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import okhttp3.Dns
import okhttp3.OkHttpClient

/**
 * Requests a cellular network with internet capability and returns it once
 * `onAvailable` fires. Returns null when no [ConnectivityManager] exists, the
 * request fails, or it times out after [timeoutMs] (`onUnavailable`). A network it returns stays
 * requested until the calling coroutine's job completes, so the system keeps it up while it is used.
 */
suspend fun awaitCellular(context: Context, timeoutMs: Int = 8000): Network? =
    suspendCancellableCoroutine { cont ->
        val cm = context.applicationContext
            .getSystemService(ConnectivityManager::class.java)
        if (cm == null) {
            cont.resume(null)
            return@suspendCancellableCoroutine
        }
        // This flag is shared by both callbacks and the catch path so that exactly one of them
        // resumes.
        val once = AtomicBoolean(false)
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Unregistering releases the request, and the system may then tear the network
                // down, so that waits for the caller's job to end. Errors are ignored because
                // cancellation may already have unregistered the callback.
                cont.context[Job]?.invokeOnCompletion {
                    try { cm.unregisterNetworkCallback(this) } catch (_: Throwable) {}
                }
                finishAwait(once, cont, network)
            }
            override fun onUnavailable() {
                try { cm.unregisterNetworkCallback(this) } catch (_: Throwable) {}
                finishAwait(once, cont, null)
            }
        }
        // If the caller is cancelled before any callback fires, the request is released.
        cont.invokeOnCancellation {
            try { cm.unregisterNetworkCallback(cb) } catch (_: Throwable) {}
        }
        try {
            // Request by transport (cellular) plus the internet capability.
            cm.requestNetwork(
                NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(), cb, timeoutMs
            )
        } catch (_: Exception) {
            // If requestNetwork throws, the caller receives null instead of the exception.
            finishAwait(once, cont, null)
        }
    }

/** Resumes [cont] at most once, and only while it is still active. */
private fun finishAwait(
    once: AtomicBoolean, cont: CancellableContinuation<Network?>,
    network: Network?
) {
    // A continuation may be resumed only once, and a second resume throws. The callbacks, the
    // catch path and a late callback can all reach here, so only the first caller gets through.
    if (!once.compareAndSet(false, true)) return
    if (cont.isActive) cont.resume(network)
}

/**
 * Cellular-pinned HTTP client. The socket factory is the network's own
 * (`network.socketFactory` binds every socket to it), and DNS lookups are
 * resolved through the same network instead of the system default. Retries on
 * connection failure are disabled.
 */
fun cellularClient(network: Network): OkHttpClient =
    OkHttpClient.Builder()
        .socketFactory(network.socketFactory)
        .dns(object : Dns {
            // A null or empty result becomes UnknownHostException, so a failed lookup fails the
            // call rather than handing OkHttp no addresses.
            override fun lookup(hostname: String): List<InetAddress> =
                network.getAllByName(hostname)?.toList().orEmpty().ifEmpty {
                    throw UnknownHostException(hostname)
                }
        })
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()
