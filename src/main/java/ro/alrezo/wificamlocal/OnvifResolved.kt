/*
 * Resolved ONVIF endpoints plus one profile's token and stream URI; PTZ optional.
 */
package ro.alrezo.wificamlocal

data class OnvifResolved(
    val deviceEndpoint: String,
    val mediaEndpoint: String,
    val ptzEndpoint: String?,
    val profileToken: String,
    val streamUri: String
)
