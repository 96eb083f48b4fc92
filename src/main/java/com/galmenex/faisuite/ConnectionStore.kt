/*
 * Persists one workstation pairing, a monitoring flag and a control token in a private
 * SharedPreferences file named by ProductProfile.storageNamespace. read builds a
 * ConnectionSettings from stored strings, giving blanks for missing fields and null for a missing
 * control token. write stores the pairing fields but never the control token, which only
 * refreshControlToken changes. clear wipes every key in the file, the monitoring flag included,
 * while privateVpnNetwork reads live connectivity rather than stored data.
 */
package com.galmenex.faisuite

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * The pairing with one workstation; unpaired until endpoint, device id and token are all set.
 */
data class ConnectionSettings(
    val endpoint: String,
    val deviceId: String,
    val token: String,
    val deviceName: String,
    val routeAddress: String,
    val routeAddressV6: String,
    val controlToken: String? = null,
) {
    /**
     * Route addresses, device name and control token do not count; for example, endpoint and token
     * set with a blank deviceId gives false.
     */
    val paired: Boolean
        get() = endpoint.isNotBlank() && deviceId.isNotBlank() && token.isNotBlank()
}

/**
 * Pairing, monitoring flag and control token, kept in the profile's own SharedPreferences.
 */
class ConnectionStore(private val context: Context) {
    private val preferences = context.getSharedPreferences(ProductProfile.storageNamespace, Context.MODE_PRIVATE)

    fun read(): ConnectionSettings = ConnectionSettings(
        preferences.getString("endpoint", "").orEmpty(),
        preferences.getString("deviceId", "").orEmpty(),
        preferences.getString("token", "").orEmpty(),
        preferences.getString("deviceName", "").orEmpty(),
        preferences.getString("routeAddress", "").orEmpty(),
        preferences.getString("routeAddressV6", "").orEmpty(),
        preferences.getString("controlToken", null),
    )

    /**
     * settings.controlToken is not written, so the stored token stays as refreshControlToken last
     * set it; apply() saves asynchronously.
     */
    fun write(settings: ConnectionSettings) {
        preferences.edit()
            .putString("endpoint", settings.endpoint)
            .putString("deviceId", settings.deviceId)
            .putString("token", settings.token)
            .putString("deviceName", settings.deviceName)
            .putString("routeAddress", settings.routeAddress)
            .putString("routeAddressV6", settings.routeAddressV6)
            .apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
    }

    fun monitoringEnabled(): Boolean = preferences.getBoolean("monitoringEnabled", false)

    fun setMonitoringEnabled(enabled: Boolean) {
        preferences.edit().putBoolean("monitoringEnabled", enabled).apply()
    }

    /**
     * A null code removes the key, so read then gives null for controlToken.
     */
    fun refreshControlToken(code: String?) {
        preferences.edit().putString("controlToken", code).apply()
    }

    /**
     * Returns the first network, in allNetworks order, whose capabilities report the VPN
     * transport; any VPN qualifies. It gives null when ConnectivityManager is unavailable or no
     * VPN is up.
     */
    fun privateVpnNetwork(): Network? {
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return null
        return connectivity.allNetworks.firstOrNull { network ->
            connectivity.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
    }
}
