/*
 * Parses a JSON string into a PAAEndpointPackageDTO made of a version number and a map from
 * endpoint-type name to a list of (url, failure count) pairs. The server path reads the fixed
 * arrays "command", "login", "org" and "media", plus "mappings" entries keyed by their own url,
 * and starts every count at 0. The stored path takes every array-valued key and keeps each
 * element's recorded failure count. In both paths an error inside the endpoint helpers is logged
 * and leaves the map empty, while a missing "version" throws to the caller.
 */
package com.jalrafen.audiobible.network

import org.json.JSONArray
import org.json.JSONObject

object PAAEndpointPackageDTOBuilder {

    /**
     * "version" is read outside the helper's try, so its absence throws, and a null result from
     * the helper leaves the endpoint map empty.
     */
    fun buildFromServerPackage(serverData: String) = JSONObject(serverData).let {
        PAAEndpointPackageDTO(
            it.getInt("version"),
            HashMap<String, List<Pair<String, Int>>>().apply {
                defaultEndpointsFromJson(it)?.let { pkg ->
                    pkg.keys.forEach { endpointType -> this[endpointType] = pkg[endpointType]!! }
                }
            }
        )
    }

    /**
     * Unlike the server path, the failure counts here come from the data rather than being reset
     * to 0.
     */
    fun buildFromSecureStorePackage(secureStoreData: String) = JSONObject(secureStoreData).let {
        PAAEndpointPackageDTO(
            it.getInt("version"),
            HashMap<String, List<Pair<String, Int>>>().apply {
                endpointsFromJson(it)?.let { pkg ->
                    pkg.keys.forEach { endpointType -> this[endpointType] = pkg[endpointType]!! }
                }
            }
        )
    }

    private fun endpointsFromJson(endpoints: JSONObject): HashMap<String, List<Pair<String, Int>>>? =
        try {
            HashMap<String, List<Pair<String, Int>>>().apply {
                endpoints.keys()?.forEach {
                    // Keys whose values are not arrays, such as "version", are skipped, and each
                    // kept key is run through PAAEndpoint.EndpointType.nameFrom before use as the
                    // map key.
                    endpoints.get(it).let { endpointList ->
                        if (endpointList is JSONArray)
                            toEndpointsList(endpoints.optJSONArray(it))?.let { list ->
                                this[PAAEndpoint.EndpointType.nameFrom(it)] = list
                            }
                    }
                }
            }
        } catch (exception: Exception) {
            PAALogger.error("endpointsFromJson error: ${exception.message}", exception)
            null
        }

    private fun toEndpointsList(array: JSONArray?): List<Pair<String, Int>>? =
        array?.let { a ->
            mutableListOf<Pair<String, Int>>().apply {
                for (index in 0 until a.length()) {
                    a.optJSONObject(index)?.let {
                        // Elements that are not objects are skipped, and "failures" defaults to 0,
                        // so {"url":"a"} gives ("a", 0); a missing "url" throws, and the caller's
                        // try then discards the whole map.
                        add(Pair(it.getString("url"), it.optInt("failures", 0)))
                    }
                }
            }.toList()
        }

    private fun defaultEndpointsFromJson(endpoints: JSONObject): HashMap<String, List<Pair<String, Int>>>? =
        try {
            HashMap<String, List<Pair<String, Int>>>().apply {
                // Each fixed key is stored under the matching enum name, and a key that is absent
                // is simply skipped.
                toStringList(endpoints.optJSONArray("command"))?.let { list ->
                    this[PAAEndpoint.EndpointType.Command.name] = list.map { endpoint -> Pair(endpoint, 0) }
                }
                toStringList(endpoints.optJSONArray("login"))?.let { list ->
                    this[PAAEndpoint.EndpointType.Login.name] = list.map { endpoint -> Pair(endpoint, 0) }
                }
                toStringList(endpoints.optJSONArray("org"))?.let { list ->
                    this[PAAEndpoint.EndpointType.Org.name] = list.map { endpoint -> Pair(endpoint, 0) }
                }
                toStringList(endpoints.optJSONArray("media"))?.let { list ->
                    this[PAAEndpoint.EndpointType.Media.name] = list.map { endpoint -> Pair(endpoint, 0) }
                }
                // Each mapping becomes an entry keyed by its "url", so {"url":"x","alt":["y","z"]}
                // gives x to [("y",0),("z",0)]; entries without "alt" are skipped.
                toMappingsList(endpoints.optJSONArray("mappings"))?.forEach { mapping ->
                    mapping.second?.let {
                        this[mapping.first] = mapping.second!!.map { endpoint -> Pair(endpoint, 0) }
                    }
                }
            }
        } catch (exception: Exception) {
            PAALogger.error("endpointsFromJson error: ${exception.message}", exception)
            null
        }

    private fun toMappingsList(array: JSONArray?): List<Pair<String, List<String>?>>? =
        array?.let { a ->
            mutableListOf<Pair<String, List<String>?>>().apply {
                for (index in 0 until a.length()) {
                    // An element that is not an object throws ClassCastException, which is caught
                    // in defaultEndpointsFromJson.
                    val mapping = a.get(index) as JSONObject
                    add(Pair(mapping.optString("url"), toStringList(mapping.optJSONArray("alt"))))
                }
            }.toList()
        }

    private fun toStringList(array: JSONArray?): List<String>? =
        array?.let { a ->
            mutableListOf<String>().apply {
                for (index in 0 until a.length()) {
                    // A non-string element throws ClassCastException, which the calling try turns
                    // into a logged null result.
                    add(a.get(index) as String)
                }
            }.toList()
        }
}
