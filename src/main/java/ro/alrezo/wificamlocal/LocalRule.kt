/*
 * Immutable rule value: an event class, start and end minute bounds, and three flags.
 */
package ro.alrezo.wificamlocal

data class LocalRule(val id: String, val name: String, val enabled: Boolean, val eventClass: EventClass, val startMin: Int, val endMin: Int, val critical: Boolean, val cloudWebhook: Boolean)
