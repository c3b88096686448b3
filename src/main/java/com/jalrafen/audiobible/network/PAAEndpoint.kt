/*
 * Holds one endpoint as type, url and failure count, and round-trips it through the text form
 * "type|failures|url", which create parses and toString writes. Ordering by failure count alone
 * lets a priority queue hand out the endpoint with the fewest failures first. The nested enum
 * names the standard types and normalizes the first letter of a type string.
 */
package com.jalrafen.audiobible.network

import java.util.Locale

data class PAAEndpoint (val type: String, var url: String, var failures: Int = 0 ): Comparable<PAAEndpoint>{
    companion object {
        /**
         * Splitting on every '|' means a url that itself contains '|' yields more than three parts
         * and returns null; "Login|2|x" gives type Login, failures 2, url x, and a non-numeric
         * middle part makes parseInt throw.
         */
        public fun create(from: String): PAAEndpoint? {
            val result: List<String> = from.split('|')
            if (result.size != 3) return null
            return PAAEndpoint(type = result[0], url = result[2], failures = Integer.parseInt(result[1]) )
        }
    }
    override fun compareTo(other: PAAEndpoint): Int { // order by least number of failures first
        return (this.failures).compareTo(other.failures)
    }
    override fun toString(): String {
        return type + '|' + failures + '|' + url
    }

    enum class EndpointType{
        Command,
        Login,
        Org,
        Media;
        companion object {
            /**
             * "media" becomes "Media", a standard name, and is returned capitalized; "custom"
             * becomes "Custom", which is not an enum name, so the unchanged "custom" is returned;
             * an empty string comes back empty.
             */
            fun nameFrom(value: String): String { // first char to upper case
               var orig = value;
                if (value.isNotEmpty()) {
                    orig = buildString {
                        this.append(value[0].run {
                    if (isLowerCase()) titlecase(Locale.ROOT) else toString()
                }).append(value.substring(1))
            }
        }
        if (isStandardType(orig)) {
            return orig;
        }
            return value;
        }
            /**
             * valueOf throws for a name with no matching constant, and that exception is turned
             * into false.
             */
            private fun isStandardType(type:String) : Boolean{
                try {
                    var strType = type
                    if (strType.isNotEmpty()) {
                        strType = buildString {
                            this.append(type[0].run {
                                if (isLowerCase()) titlecase(Locale.ROOT) else toString()
                            }).append(type.substring(1))
                        }
                    }
                    return valueOf(strType).name.isNotEmpty()
                } catch (e : Exception ){  return false  }
            }
        }
    }
}
