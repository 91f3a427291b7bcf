package com.dramelia.app.data

/** The backend's base address: the system property labu.api where set, else the service itself. */
val API_BASE: String = System.getProperty("labu.api") ?: "https://api.service.example/"
