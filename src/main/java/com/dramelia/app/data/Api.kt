package com.dramelia.app.data

const val API_BASE = "https://api.service.example/"
