package ru.belvevia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginBody(val username: String, val password: String)

@Serializable
data class RegisterBody(val username: String, val password: String)
