/*
 * Forwards to the activity's version long-press handler, through the login fragment's interface
 * field.
 */
package com.sollaren.customappbuilder.ui.fragment;

class VersionLongPressRunnable implements Runnable {
    final LoginFragment loginFragment;

	VersionLongPressRunnable(LoginFragment loginFragment) {
        this.loginFragment = loginFragment;
    }

    @Override
    public void run() {
        loginFragment.fragmentInterface.onVersionLongPress();
    }
}
