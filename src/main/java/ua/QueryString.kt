/*
 * Splits a url at its first "?" into a base and raw "name=value" parameters. It reads utm_source
 * and utm_campaign from those parameters, and build joins the pieces back together.
 */
package ua

import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder

/**
 * A url split at its first "?" into the part before it and its query parameters, kept as raw
 * "name=value" pieces in their order, with the headers of the request it came with.
 */
data class QueryString(
    val base: String,
    val params: List<String> = emptyList(),
    val headers: Map<String, String>? = null,
) {
    val source: String? get() = param("utm_source")
    val campaign: String? get() = param("utm_campaign")

    /**
     * The first parameter with exactly that name wins, and its value after "=" is URL-decoded. For
     * example, "utm_source=a%20b" gives "a b", and a bare "utm_source" with no "=" gives "".
     */
    private fun param(name: String): String? =
        params.firstOrNull { it.substringBefore('=') == name }?.let { URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    companion object {
        /** Null when the text is not a valid URI reference. */
        fun parse(url: String): QueryString? {
            // URI is used only as a validity check. The split below works on the original text.
            try { URI(url) } catch (e: URISyntaxException) { return null }
            val query = url.substringAfter('?', "")
            // "a?x=1&y=2" gives base "a" and params ["x=1", "y=2"]. Both "a" and "a?" give no
            // params. headers is always left null.
            return QueryString(url.substringBefore('?'), if (query.isEmpty()) emptyList() else query.split('&'))
        }

        /**
         * With no params the "?" is left out, so parse("a?") builds back as "a".
         */
        fun build(query: QueryString): String =
            if (query.params.isEmpty()) query.base else query.base + "?" + query.params.joinToString("&")
    }
}
