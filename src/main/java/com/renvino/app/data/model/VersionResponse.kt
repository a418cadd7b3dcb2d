package com.renvino.app.data.model

/** Server version response. */
data class VersionResponse(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val releaseNotes: String?
)
