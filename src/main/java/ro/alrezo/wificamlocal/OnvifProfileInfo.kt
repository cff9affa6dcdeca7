/*
 * Token, display name and stream URI of one media profile.
 */
package ro.alrezo.wificamlocal

data class OnvifProfileInfo(
    val token: String,
    val name: String,
    val streamUri: String
)
