// Stand-in for the card-terminal SDK's log level (com.stripe.stripeterminal, not served by the
// registry): the values the app passes to Terminal.initTerminal.
package com.stripe.stripeterminal.log

enum class LogLevel {
    NONE,
    VERBOSE
}
