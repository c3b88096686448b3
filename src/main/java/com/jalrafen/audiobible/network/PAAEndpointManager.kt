/*
 * Hands out endpoint URLs per EndpointType from BuildConfig.DefaultEndpoints, a map from the enum
 * name to an array of URLs. getActiveEndpoint currently answers from these defaults only. The
 * per-type priority queues are guarded by synchronizing on their map and are only read here, by
 * getPAAEndpoint and getEndpointStats. Lookups by type depend on the map keys matching the enum
 * names exactly.
 */
package com.jalrafen.audiobible.network

import com.jalrafen.audiobible.BuildConfig
import com.jalrafen.audiobible.network.PAAEndpoint.EndpointType

import java.util.concurrent.PriorityBlockingQueue

import org.json.JSONArray
import org.json.JSONObject

object PAAEndpointManager {

    private const val endpointsQueueStorageKey = "paaEndpointsQueuekey"
    private const val endpointsLastUpdatedTimeKey = "paaEndpointsLastUpdated"

    private var defaultEndpoints: Map<String, Array<String>> = BuildConfig.DefaultEndpoints
    private val endpointQueues = mutableMapOf<String, PriorityBlockingQueue<PAAEndpoint>>()
    private var endpointsVersion = 0

    public val version: Int
        get() = endpointsVersion

    fun start() {
        loadEndpoints()
    }
    fun getActiveEndpoint(type: EndpointType): String? {  // return type specific endpoint
        return getStandardEndpoint(type)     // just return the default ones
    }
    /**
     * toList builds a new list, so callers cannot change the default array; a type with no key
     * gives null.
     */
    fun getAllEndpoints(type: EndpointType): List<String>? {  // return all default endpoints for a given type
        return defaultEndpoints.get(type.name)?.toList();
    }
    /**
     * peek returns the queue head, which under PAAEndpoint.compareTo is the entry with the fewest
     * failures; a missing or empty queue gives null.
     */
    private fun getPAAEndpoint(type: String): String? {  // url of the endpoint with the fewest failures
        synchronized(endpointQueues) {
            val queue = endpointQueues[type]
            val defaultUrl = queue?.peek()
            return defaultUrl?.url ?: null
        }
    }
    /**
     * Command always yields null; the other types take the first URL of their default array, or
     * null when the map has no key for that name.
     */
    private fun getStandardEndpoint(type: EndpointType): String? {
        var result : String? = null
        when (type) {
            EndpointType.Command -> {
                        result = null
            }
            EndpointType.Login -> {
                result = defaultEndpoints.get(type.name)?.get(0)
            }
            EndpointType.Org -> {
                result = defaultEndpoints.get(type.name)?.get(0)
            }
            EndpointType.Media -> {
                result = defaultEndpoints.get(type.name)?.get(0)
            }
        }
        return result;
    }
    /**
     * Builds output like {"Login":["Login|0|url"]} using each endpoint's toString; on an exception
     * it logs and returns whatever was filled in so far.
     */
    fun getEndpointStats() : JSONObject{
        var result : JSONObject = JSONObject()

        try {
            synchronized(endpointQueues){
                endpointQueues.forEach { (k,v) -> result.put(k, JSONArray(v.map { (it.toString()) })) }
            }
        }
        catch( e: Exception ) {PAALogger.error("getEndpointStats error " + e.localizedMessage, e)}
        return result
    }


    private fun loadEndpoints() {
    }

    private fun saveEndpoints() {
    }

    private fun setPriorityQueues(endpoints: PAAEndpointPackageDTO) {
    }

   internal fun importFromPAAPackage(packageData: String) {
   }

    fun reportError(type: String, url: String?, msg: String?, errorCode: PAAManager.ErrorType) {
    }

    fun updateEndpoints(endpoints: PAAEndpointPackageDTO) {
    }

}
