package com.pelnono.chat

/** A provider and the model to use on it. */
data class ModelChoice(val provider: Provider, val model: String)
