package com.stripe.core.bbpos.emulator.core

/**
 * Exception that will be thrown by a generated proxy's InvocationHandler if the interaction is
 * not what the [ScriptedEmulator] expected.
 */
class ScriptCheckException(msg: String) : RuntimeException(msg)
