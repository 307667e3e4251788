/*
 * Turns default-network callbacks into a shared Flow of online states, and separately answers a
 * one-off check of the active network's capabilities.
 */
package com.example.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class NetworkMonitor(context: Context) {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // One Flow for every call, so collectAsState keeps collecting; the callback lives while it is collected.
    private val onlineFlow = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // trySend is used because the callbacks are not suspending; when the flow's buffer
                // is full the value is dropped rather than blocking.
                trySend(true)
            }

            override fun onLost(network: Network) {
                trySend(false)
            }
        }
        connectivityManager.registerDefaultNetworkCallback(callback)
        awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
    }

    fun isOnline(): Flow<Boolean> = onlineFlow

    fun isCurrentlyConnected(): Boolean {
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        // No active network gives null capabilities, which counts as offline. Only the INTERNET
        // capability is checked.
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }
}
