/*
 * Carries a version number and, for each string key, a list of string and integer pairs.
 */
package com.jalrafen.audiobible.network

import java.util.HashMap

data class PAAEndpointPackageDTO(val version: Int, val mappings: HashMap<String,List<Pair<String, Int>>>)
