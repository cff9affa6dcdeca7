/*
 * Holds a created share link and its expiry time in epoch milliseconds.
 */
package ro.alrezo.wificamlocal

data class ShareResult(val url: String, val expiresAt: Long)
