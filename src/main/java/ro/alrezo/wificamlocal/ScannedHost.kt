/*
 * Holds one scanned network address together with its open port numbers.
 */
package ro.alrezo.wificamlocal

data class ScannedHost(val ip: String, val openPorts: List<Int>)
