/*
 * Stores settings, servers, delay results and subscriptions in four private SharedPreferences
 * files, servers and subscriptions as JSON strings. The server file keeps each config under its
 * guid plus one JSON array of guids that fixes their order, and encodeServerConfig and
 * removeServer update both in one edit so they stay in step. Every write uses apply, so it reaches
 * disk later but reads see it at once. Any call needs AngApplication.application, so nothing here
 * may run before Application.onCreate.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.content.SharedPreferences
import com.belvetec.ang.AngApplication
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.ServerAffiliationInfo
import com.belvetec.ang.dto.SubscriptionCache
import com.belvetec.ang.dto.SubscriptionItem
import com.belvetec.ang.dto.UsageInfo
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's key-value store: settings, servers, their measured delays and the subscriptions.
 * Backed by SharedPreferences, one file per kind.
 */
object MmkvManager {
    const val KEY_SELECTED_SERVER = "selected_server"
    private const val KEY_SERVER_LIST = "server_list"

    /**
     * Fetched on every use; the platform caches the SharedPreferences instance per name.
     */
    private fun prefs(name: String): SharedPreferences =
        AngApplication.application.getSharedPreferences(name, Context.MODE_PRIVATE)

    private val settings get() = prefs("settings")
    private val servers get() = prefs("servers")
    private val affiliation get() = prefs("affiliation")
    private val subscriptions get() = prefs("subscriptions")

    fun decodeSettingsString(key: String, default: String? = null): String? = settings.getString(key, default)

    fun decodeSettingsBool(key: String, default: Boolean): Boolean = settings.getBoolean(key, default)

    /**
     * An absent set reads as empty, never null.
     */
    fun decodeSettingsStringSet(key: String): Set<String> = settings.getStringSet(key, null).orEmpty()

    fun encodeSettings(key: String, value: String?) = settings.edit().putString(key, value).apply()

    fun encodeSettings(key: String, value: Boolean) = settings.edit().putBoolean(key, value).apply()

    fun encodeSettings(key: String, value: Set<String>) = settings.edit().putStringSet(key, value).apply()

    /** Every server's guid in the order they were added. */
    fun decodeServerList(): MutableList<String> {
        // A missing list reads as "[]", giving an empty list.
        val array = JSONArray(servers.getString(KEY_SERVER_LIST, "[]"))
        // A fresh mutable copy, so callers may add or remove without touching storage.
        return MutableList(array.length()) { array.getString(it) }
    }

    fun decodeServerConfig(guid: String): ProfileItem? {
        // An unknown guid gives null; a stored entry lacking a field makes getString or getInt
        // throw JSONException.
        val json = JSONObject(servers.getString(guid, null) ?: return null)
        return ProfileItem(
            json.getString("remarks"), json.getString("protocol"), json.getString("server"),
            json.getInt("serverPort"), json.getString("subscriptionId"), json.getString("url"),
        )
    }

    /** Saves [config] under [guid], adding the guid to the server list when it is new. */
    fun encodeServerConfig(guid: String, config: ProfileItem) {
        // Field names must match those read in decodeServerConfig.
        val json = JSONObject().put("remarks", config.remarks).put("protocol", config.protocol)
            .put("server", config.server).put("serverPort", config.serverPort)
            .put("subscriptionId", config.subscriptionId).put("url", config.url)
        val list = decodeServerList()
        // Re-saving a known guid replaces its config but keeps its place in the order.
        if (guid !in list) list.add(guid)
        // Config and list go in one edit, so they are written together.
        servers.edit().putString(guid, json.toString()).putString(KEY_SERVER_LIST, JSONArray(list).toString()).apply()
    }

    fun removeServer(guid: String) {
        // Removing a guid that isn't listed leaves the list as it was.
        val list = decodeServerList().apply { remove(guid) }
        servers.edit().remove(guid).putString(KEY_SERVER_LIST, JSONArray(list).toString()).apply()
        // The stored delay goes too, so the server's delay record disappears with it.
        affiliation.edit().remove(guid).apply()
    }

    /**
     * The contains check tells a never-tested server (null) from any stored value, 0 included.
     */
    fun decodeServerAffiliationInfo(guid: String): ServerAffiliationInfo? =
        if (affiliation.contains(guid)) ServerAffiliationInfo(affiliation.getLong(guid, 0L)) else null

    fun encodeServerTestDelayMillis(guid: String, testDelayMillis: Long) =
        affiliation.edit().putLong(guid, testDelayMillis).apply()

    /**
     * Every key of the subscriptions file is read as a subscription guid with a JSON string value,
     * so nothing else may be stored in that file.
     */
    fun decodeSubscriptions(): List<SubscriptionCache> = subscriptions.all.map { (guid, value) ->
        val json = JSONObject(value as String)
        val usage = json.optJSONObject("usageInfo")?.let {
            // put with a null supportUrl leaves the key out, optString then gives an empty string,
            // and ifEmpty turns that back into null.
            UsageInfo(it.getLong("expire"), it.optString("supportUrl").ifEmpty { null })
        }
        SubscriptionCache(guid, SubscriptionItem(json.getString("url"), json.getLong("lastUpdated"), usage))
    }

    fun encodeSubscription(guid: String, item: SubscriptionItem) {
        val json = JSONObject().put("url", item.url).put("lastUpdated", item.lastUpdated)
        // usageInfo is left out when null, so decodeSubscriptions reads it back as null.
        item.usageInfo?.let { json.put("usageInfo", JSONObject().put("expire", it.expire).put("supportUrl", it.supportUrl)) }
        // Writing under an existing guid replaces that subscription.
        subscriptions.edit().putString(guid, json.toString()).apply()
    }
}
