/*
 * Builds the HTTPS address used to reach a reader over the local network, from the reader's IP
 * address and base URL.
 */
package com.stripe.stripeterminal.crpc

import com.stripe.core.crpcclient.CrpcServiceResolver
import com.stripe.stripeterminal.external.models.Reader

/**
 * Basic [CrpcServiceResolver.ResolutionStrategy] for connecting to readers over local wifi.
 */
internal object LocalIpReaderResolutionStrategy : CrpcServiceResolver.ResolutionStrategy {
    override fun resolve(remote: Any): String {
        // Dots in the IP become dashes to form a host label under baseUrl on port 4443; any
        // non-Reader resolves to an empty string.
        return if (remote is Reader) {
            "https://${remote.ipAddress?.replace('.', '-')}.${remote.baseUrl}:4443"
        } else {
            ""
        }
    }
}
