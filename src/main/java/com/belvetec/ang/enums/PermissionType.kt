/*
 * Pairs each runtime permission with the first SDK level that has it; below that level it counts
 * as granted.
 */
package com.belvetec.ang.enums

enum class PermissionType(val permission: String, val sinceSdk: Int) {
    POST_NOTIFICATIONS("android.permission.POST_NOTIFICATIONS", 33),
    ACCESS_LOCAL_NETWORK("android.permission.ACCESS_LOCAL_NETWORK", 37),
}
