package ru.jalnerio.store.data

import kotlinx.serialization.Serializable

/**
 * Схема клиентского feed'а: список приложений.
 */
@Serializable
data class Feed(val apps: List<FeedApp>)
