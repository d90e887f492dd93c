package ru.jalnerio.store.data

import kotlinx.serialization.Serializable

/** The signed-in account this device belongs to. */
@Serializable
data class Account(
    val email: String,
    val displayName: String = "",
    val deviceName: String = "",
)
