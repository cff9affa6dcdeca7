/*
 * Holds a PTZ preset as a token and a display name.
 */
package ro.alrezo.wificamlocal

data class PtzPreset(val token: String, val name: String)
