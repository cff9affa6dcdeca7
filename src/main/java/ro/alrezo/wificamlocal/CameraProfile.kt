/*
 * Camera vendor profiles; CameraStore saves them by name and falls back to ONVIF_AUTO for unknown
 * names.
 */
package ro.alrezo.wificamlocal

enum class CameraProfile { MANUAL, ONVIF_AUTO, HIKVISION, HIKVISION_NVR, DAHUA_IMOU, DAHUA_NVR, REOLINK, TAPO, SAFER_DAHUA, SAFER_HIKVISION }
