package com.dramelia.app.data

import com.squareup.moshi.JsonClass

// ---- /api/auth/register, /api/auth/login ----

@JsonClass(generateAdapter = true)
data class Credentials(val email: String, val password: String)
