/*
 * One parsed ONVIF notification: topic, detail text and raw UTC time.
 */
package ro.alrezo.wificamlocal

data class OnvifEvent(val topic:String,val detail:String,val utcTime:String)
