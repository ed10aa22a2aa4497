/*
 * Converts between JSON and the case types: lists an array's strings, reads a cached detail and
 * builds a saved case's JSON.
 */
package chat.casestudies.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the array's order; an empty array gives an empty list.
 */
fun JSONArray.strings(): List<String> =
    (0 until length()).map { getString(it) }

fun detailFromCache(j: JSONObject): CaseDetail = CaseDetail.fromCache(j)

/** The JSON form a saved case is stored in. */
fun savedCase(c: CaseCard): JSONObject = JSONObject()
    .put("archive", c.archive).put("id", c.id).put("title", c.title)
    .put("year", c.era).put("note", c.note ?: c.summary).put("strong", c.strong)
    .put("org", c.org).apply { c.accessKey?.let { put("key", it) } }
