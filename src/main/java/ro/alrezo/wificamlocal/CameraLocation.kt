/*
 * Plain record for a named camera location; the note defaults to an empty string.
 */
package ro.alrezo.wificamlocal

data class CameraLocation(val id: String, val name: String, val note: String = "")
