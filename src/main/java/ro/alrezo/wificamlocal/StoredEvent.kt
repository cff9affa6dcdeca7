/*
 * One saved event record, tagged with its camera and EventClass category.
 */
package ro.alrezo.wificamlocal

data class StoredEvent(
    val id:String,
    val cameraId:String,
    val cameraName:String,
    val topic:String,
    val detail:String,
    val timestamp:Long,
    val category:EventClass
)
