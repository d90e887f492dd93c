package ru.jalnerio.store.data

import java.io.IOException

/** Signals that a request was not authorised. */
class UnauthorisedException : IOException("unauthorised")
