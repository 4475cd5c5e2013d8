/*
 * Watches the system default network. Each time a different network reports both internet and
 * validated capabilities, it resets share-image connections and bumps a counter that observers can
 * collect. lastNetwork holds the network last acted on, so repeated capability callbacks for it do
 * nothing. It is cleared when that network stops being usable or is lost.
 */
package com.fenbevio.terminal.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.fenbevio.terminal.share.resetShareImageConnections
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Varsayılan ağ değişimlerini izler. İnterneti doğrulanmış yeni bir ağa geçildiğinde
 * paylaşım görseli bağlantılarını sıfırlar ([resetShareImageConnections]) ve [epoch]'u
 * artırır; aynı ağdan gelen tekrar bildirimlerde tetiklemez.
 */
object ImageReload {
    private val _epoch = MutableStateFlow(0)
    val epoch: StateFlow<Int> = _epoch.asStateFlow()

    private var lastNetwork: Network? = null
    private var callback: ConnectivityManager.NetworkCallback? = null

    fun install(context: Context) {
        // install registers at most one callback, and later calls return early.
        if (callback != null) return
        val cm = context.applicationContext
            .getSystemService(ConnectivityManager::class.java) ?: return
        callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                val usable = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                if (!usable) {
                    // Clearing here means the same network triggers another reset once it
                    // validates again.
                    if (lastNetwork == network) lastNetwork = null
                    return
                }
                if (lastNetwork == network) return  // sessiz tekrar — gereksiz yeniden yükleme yok
                lastNetwork = network
                resetShareImageConnections()
                // update applies the increment atomically to the flow's current value.
                _epoch.update { it + 1 }
            }

            override fun onLost(network: Network) {
                if (lastNetwork == network) lastNetwork = null
            }
        }
        cm.registerDefaultNetworkCallback(callback!!)
    }
}
