/*
 * Pairs a stream URL with a label for the source it came from.
 */
package ro.alrezo.wificamlocal

data class ResolvedStream(val url: String, val source: String)
