package com.stripe.proto.terminalauth.pub.api

import com.stripe.core.crpcclient.CrpcClient
import com.stripe.core.crpcclient.CrpcResponse

/**
 * Client for the AuthenticationService RPC methods.
 */
public class AuthenticationApi(
    public val client: CrpcClient,
) {
    /**
     * Calls AuthenticateDevice and blocks until the response arrives.
     */
    public fun authenticateDevice(message: AuthenticateDeviceRequest): CrpcResponse<AuthenticateDeviceResponse> =
        client.blockingPost(
            serviceName = "AuthenticationService",
            methodName = "AuthenticateDevice",
            message = message,
            requestAdapter = AuthenticateDeviceRequest.ADAPTER,
            responseAdapter = AuthenticateDeviceResponse.ADAPTER
        )

    /**
     * Calls CreateOrGetSessionToken and blocks until the response arrives.
     */
    public fun createOrGetSessionToken(message: CreateOrGetSessionRequest): CrpcResponse<CreateOrGetSessionResponse> =
        client.blockingPost(
            serviceName = "AuthenticationService",
            methodName = "CreateOrGetSessionToken",
            message = message,
            requestAdapter = CreateOrGetSessionRequest.ADAPTER,
            responseAdapter = CreateOrGetSessionResponse.ADAPTER
        )

    /**
     * Calls DeleteSessionToken and blocks until the response arrives.
     */
    public fun deleteSessionToken(message: DeleteSessionTokenRequest): CrpcResponse<DeleteSessionTokenResponse> =
        client.blockingPost(
            serviceName = "AuthenticationService",
            methodName = "DeleteSessionToken",
            message = message,
            requestAdapter = DeleteSessionTokenRequest.ADAPTER,
            responseAdapter = DeleteSessionTokenResponse.ADAPTER
        )

    /**
     * Calls GenerateAuthenticationChallenge and blocks until the response arrives.
     */
    public fun generateAuthenticationChallenge(message: GenerateAuthenticationChallengeRequest):
        CrpcResponse<GenerateAuthenticationChallengeResponse> = client.blockingPost(
        serviceName = "AuthenticationService",
        methodName = "GenerateAuthenticationChallenge",
        message = message,
        requestAdapter = GenerateAuthenticationChallengeRequest.ADAPTER,
        responseAdapter = GenerateAuthenticationChallengeResponse.ADAPTER
    )

    /**
     * Calls RegisterPublicKey and blocks until the response arrives.
     */
    public fun registerPublicKey(message: RegisterPublicKeyRequest): CrpcResponse<RegisterPublicKeyResponse> =
        client.blockingPost(
            serviceName = "AuthenticationService",
            methodName = "RegisterPublicKey",
            message = message,
            requestAdapter = RegisterPublicKeyRequest.ADAPTER,
            responseAdapter = RegisterPublicKeyResponse.ADAPTER
        )

    /**
     * Calls VerifySessionToken and blocks until the response arrives.
     */
    public fun verifySessionToken(message: VerifySessionTokenRequest): CrpcResponse<VerifySessionTokenResponse> =
        client.blockingPost(
            serviceName = "AuthenticationService",
            methodName = "VerifySessionToken",
            message = message,
            requestAdapter = VerifySessionTokenRequest.ADAPTER,
            responseAdapter = VerifySessionTokenResponse.ADAPTER
        )
}
