/*
 * Holds relay settings: an on/off flag, a base URL and a token.
 */
package ro.alrezo.wificamlocal

data class RelaySettings(val enabled: Boolean, val baseUrl: String, val token: String)
