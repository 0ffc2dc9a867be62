package com.stripe.core.bbpos.emulator.core

/**
 * A [Conversation] represents an expected [Input] from the SDK, and a series of [outputs] invoked on the
 * callback object [O].
 *
 * See [ScriptedEmulator]
 */
data class Conversation<I, O>(
    val input: Input<I>,
    val outputs: List<(O) -> Unit>
)
