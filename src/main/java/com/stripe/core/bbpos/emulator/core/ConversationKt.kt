/*
 * Matches a recorded controller call against a conversation's expected input. On a match, it
 * replays that conversation's outputs on the callback object.
 */
@file:JvmName("ConversationKt")

package com.stripe.core.bbpos.emulator.core

import org.json.JSONObject

/**
 * A parameter equal to this marker on either side matches any value in that position.
 */
const val IGNORE = "_"

/**
 * Returns false without invoking any output on a mismatch; on a match, outputs run in list order.
 */
fun <I, O> Conversation<I, O>.tryTake(input: Input<I>, callbackObject: O): Boolean {
    if (!this.input.matches(input)) {
        return false
    }
    outputs.forEach { it.invoke(callbackObject)}
    return true
}

fun <I> Input<I>.matches(other: Input<I>): Boolean {
    return method == other.method && equalsParams(other.params)
}

private fun <I> Input<I>.equalsParams(otherParams: List<String>): Boolean {
    if (params.size != otherParams.size) {
        return false
    } else {
        params.indices.forEach{
            // For example, expected ["_", "5"] matches actual ["x", "5"] but not ["x", "6"].
            if (!(params[it] == IGNORE || otherParams[it] == IGNORE) && params[it] != otherParams[it]) {
                return false
            }
        }
    }
    return true
}


fun inputFromJSon(jsonObject: JSONObject): Input<*> {
    TODO("Not Implemented yet")
}

fun <I> inputToJson(): JSONObject {
    TODO("Not Implemented yet")
}
