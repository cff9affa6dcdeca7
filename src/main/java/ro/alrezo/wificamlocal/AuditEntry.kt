/*
 * One audit record: a random UUID id, the epoch-millisecond creation time, an action and a detail
 * text.
 */
package ro.alrezo.wificamlocal

data class AuditEntry(
    val id: String,
    val time: Long,
    val action: String,
    val detail: String
)
