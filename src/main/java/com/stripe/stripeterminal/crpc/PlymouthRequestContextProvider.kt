/*
 * Adds the RPC session token to the request context that the base provider builds from application
 * information and terminal status, taking the token from the session token manager.
 */
package com.stripe.stripeterminal.crpc

import com.stripe.stripeterminal.SessionTokenManager
import com.stripe.stripeterminal.internal.common.TerminalStatusManager
import com.stripe.stripeterminal.internal.common.crpc.SdkCrpcRequestContextProvider
import com.stripe.stripeterminal.internal.models.ApplicationInformation

/**
 * [SdkCrpcRequestContextProvider] implementation that supplies the RPC session token
 */
internal class PlymouthRequestContextProvider(
    private val sessionTokenManager: SessionTokenManager,
    appInfo: ApplicationInformation,
    terminalStatusManager: TerminalStatusManager
) : SdkCrpcRequestContextProvider(appInfo, terminalStatusManager) {
    override fun getSessionToken(): String {
        // When the manager holds no RPC token, an empty string is sent in its place.
        return sessionTokenManager.getRpcSessionToken() ?: ""
    }
}
