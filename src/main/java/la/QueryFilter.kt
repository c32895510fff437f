/*
 * Strips query parameters whose names look like secrets or tracking tags, and keeps the others in
 * their original order.
 */
package la

import ua.QueryString

object QueryFilter {
    // Drops parameters named like a secret (token, key, password, secret, auth, signature) and tracking tags (utm_*, gclid, fbclid).
    private val dropped = Regex("(?i).*(token|key|password|secret|auth|signature).*|utm_.*|gclid|fbclid")

    /**
     * Only the name before "=" is matched, so "api_key=1" is dropped and "page=1" kept. A null
     * query stays null.
     */
    fun filter(query: QueryString?): QueryString? =
        query?.copy(params = query.params.filterNot { dropped.matches(it.substringBefore('=')) })
}
