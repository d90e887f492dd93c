package ru.jalnerio.store.data

import kotlinx.serialization.Serializable

/** Successful result of a pairing exchange — a fresh device token. */
@Serializable
data class Paired(val token: String, val tester: Tester)
