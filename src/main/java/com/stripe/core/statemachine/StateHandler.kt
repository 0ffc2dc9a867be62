/*
 * Forwards transitions to a delegate and gives subclasses empty enter, update and exit hooks to
 * override.
 */
package com.stripe.core.statemachine

abstract class StateHandler<S : Any, D : Any> : StateHandlerDelegate<S, D> {

  private lateinit var delegate: StateHandlerDelegate<S, D>

  internal fun setDelegate(delegate: StateHandlerDelegate<S, D>) {
    this.delegate = delegate
  }

  override fun transitionTo(to: S, reason: String?) {
    // Throws if called before setDelegate.
    delegate.transitionTo(to, reason)
  }

  open fun onEnter(current: D?, from: S?) {}

  open fun onUpdate(new: D, old: D?) {}

  open fun onExit(to: S) {}
}
