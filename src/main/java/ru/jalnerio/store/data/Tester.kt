package ru.jalnerio.store.data

import kotlinx.serialization.Serializable

/** The signed-in tester. */
@Serializable
data class Tester(val email: String, val displayName: String = "")
