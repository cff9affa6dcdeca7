/*
 * Process-wide holder for one Camera reference, null until code assigns it.
 */
package ro.alrezo.wificamlocal

object CameraSession {
    var current: Camera? = null
}
