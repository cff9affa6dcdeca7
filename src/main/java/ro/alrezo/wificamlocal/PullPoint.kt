/*
 * Holds the endpoint address of an event pull point.
 */
package ro.alrezo.wificamlocal

data class PullPoint(val endpoint: String)
