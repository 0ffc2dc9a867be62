package com.stripe.core.bbpos.emulator.core

import android.util.Log
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

/**
 * Component that can emulate expected interactions with an Interface ([I]). When the [ScriptedEmulator] receives
 * an unexpected [Input] from the SDK, it will throw an [ScriptCheckException].
 *
 * Using a [ScriptedEmulator] involves three steps:
 * ```
 * // 1. Initialize a [ScriptedEmulator] for the interface (I) that you want to emulate and the callback object (O)
 * val emulator = ScriptedEmulator(BBPOSDeviceController::class.java, listener)
 *
 * // 2. Define the script
 * val script = listOf(...)
 * emulator.setScript(script)
 * emulator.addFixedResponses(listOf(...))
 *
 * // 3. Use the proxy in place of the real implementation
 * val controller = emulator.proxyInstance
 * ```
 *
 * Beware. Setting a script _replaces_ any already set script.
 */
open class ScriptedEmulator<I, O>(proxyClass: Class<I>, private val callbackObject: O) {
    /**
     * Checked before the script in insertion order, and never used up.
     */
    private val fixedResponses: ArrayList<Conversation<I, O>> = arrayListOf()
    private var script: List<Conversation<I, O>>? = null
    private var repeatScript = false

    private var curIndex = 0

    /**
     * Java passes null params for no-argument methods, hence the empty array.
     */
    private val proxyHandler = InvocationHandler { proxy, method, params ->
        take(Input(method, params ?: arrayOf()))
    }

    @Suppress("UNCHECKED_CAST")
    val proxyInstance: I by lazy {
        Proxy.newProxyInstance(
            proxyClass.classLoader, arrayOf(proxyClass), proxyHandler
        ) as I
    }

    /**
     * The index is not reset here, so a new script continues from the current position.
     */
    fun setScript(script: List<Conversation<I, O>>, repeatScript: Boolean = false) {
        this.script = script
        this.repeatScript = repeatScript
    }

    fun take(input: Input<I>) {
        Log.i("ScriptedEmulator", "Take $input")
        fixedResponses.forEach { scripted ->
            if (scripted.tryTake(input, callbackObject)) {
                return
            }
        }
        // The index advances even when the match fails, so a later call is checked against the
        // following step.
        val current = script?.getOrNull(curIndex++)
            ?: throw ScriptCheckException("Script already finished or not set.")
        if (!current.tryTake(input, callbackObject)) {
            throw ScriptCheckException("Input not matching script. Expected ${current.input}, actual $input")
        }
        // Reset happens only after the last step has matched.
        if (isFinished() && repeatScript) {
            reset()
        }
    }

    private fun reset() {
        this.curIndex = 0
    }

    /**
     * Adds conversations that are always tried before the script when an [Input] is taken.
     */
    fun addFixedResponses(conversations: List<Conversation<I, O>>) {
        this.fixedResponses.addAll(conversations)
    }

    /**
     * Also true when no script is set, since the size then counts as 0.
     */
    fun isFinished(): Boolean = curIndex >= (this.script?.size ?: 0)
}
