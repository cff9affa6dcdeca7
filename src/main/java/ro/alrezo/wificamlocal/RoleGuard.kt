/*
 * Maps cloud roles to permissions. CloudRole.NONE passes both checks, just like ADMIN.
 */
package ro.alrezo.wificamlocal

object RoleGuard {
    /**
     * OPERATOR can configure but cannot administer.
     */
    fun canConfigure(role: CloudRole): Boolean = role == CloudRole.ADMIN || role == CloudRole.OPERATOR || role == CloudRole.NONE
    fun canAdmin(role: CloudRole): Boolean = role == CloudRole.ADMIN || role == CloudRole.NONE
}
