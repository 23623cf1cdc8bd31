package com.syrozo.audiobible.util

/**
 * The fallback, followed by the error's own message when it has one.
 */
fun Throwable.toUserMessage(fallback: String): String =
    message?.takeIf { it.isNotBlank() }?.let { "$fallback：$it" } ?: fallback
