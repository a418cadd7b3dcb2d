/*
 * Describes a user account; avatar, role, primary status, invite quota and media access may each
 * be null.
 */
package com.renvino.app.data.model

data class UserInfo(
    val id: String,
    val username: String,
    val email: String,
    val avatar: String?,
    val role: String?,
    val isPrimary: Boolean?,
    val inviteQuota: Int?,
    val canUseMedia: Boolean?
)
