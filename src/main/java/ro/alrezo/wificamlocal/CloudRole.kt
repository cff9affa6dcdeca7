/*
 * Lists the access levels; NONE means no signed-in role.
 */
package ro.alrezo.wificamlocal

enum class CloudRole { ADMIN, OPERATOR, VIEWER, NONE }
