/*
 * Fetches the device list through ApiClient and decodes the JSON array into DeviceInfo objects
 * with Gson.
 */
package com.cyvofen.govchat.desktop.net

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cyvofen.govchat.data.remote.model.DeviceInfo

class DevicesApi(private val api: ApiClient) {
    private val gson = Gson()

    /** Liste des appareils renvoyee par /v1/devices ; vide en cas d'echec. */
    fun list(): List<DeviceInfo> {
        return runCatching {
            val resp = api.get("/v1/devices")
            if (resp.code !in 200..299) emptyList()
            else gson.fromJson<List<DeviceInfo>>(resp.body, object : TypeToken<List<DeviceInfo>>() {}.type) ?: emptyList()
        }.getOrDefault(emptyList())
    }
}
