/*
 * Holds one camera's connection, stream, event and display settings as an immutable value; every
 * field except id and name has a default, so a camera can be built from just those two.
 */
package ro.alrezo.wificamlocal

/**
 * Being a data class, changed settings come from copy(), which leaves the original instance
 * untouched.
 */
data class Camera(
    val id: String,
    val name: String,
    val profile: CameraProfile = CameraProfile.ONVIF_AUTO,
    val username: String = "",
    val password: String = "",
    val localHost: String = "",
    val localPort: Int = 554,
    val remoteHost: String = "",
    val remotePort: Int = 0,
    val localRtspOverride: String = "",
    val remoteRtspOverride: String = "",
    val onvifUrl: String? = null,
    val accessMode: AccessMode = AccessMode.AUTO,
    val streamType: StreamType = StreamType.MAIN,
    val channel: Int = 1,
    val eventMonitor: Boolean = false,
    val locationId: String = "default",
    val adaptiveStream: Boolean = true,
    val talkEndpoint: String = "",
    val favorite: Boolean = false,
    val privacyMode: Boolean = false
)
