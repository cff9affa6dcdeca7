/*
 * Declares the three access modes: AUTO, LOCAL and REMOTE.
 */
package ro.alrezo.wificamlocal

enum class AccessMode {
    AUTO,
    LOCAL,
    REMOTE
}
