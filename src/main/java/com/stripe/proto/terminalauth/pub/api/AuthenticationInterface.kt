/*
 * Routes AuthenticationService calls by method name to six abstract suspend handlers that a
 * subclass implements, and wraps each call in logging hooks. handleRequest matches the method
 * string, casts the decoded request to that method's request type, and calls preCallAction on
 * every logger. It then runs the matching suspend handler to completion through runBlocking and
 * passes the result to every logger's postCallAction before returning it. getMessage maps the same
 * six method names to empty request instances. An unknown name gives a non-transient BAD_REQUEST
 * error from handleRequest and null from getMessage.
 */
package com.stripe.proto.terminalauth.pub.api

import com.squareup.wire.Message
import com.stripe.core.crpcserver.CrpcRequestContext
import com.stripe.core.crpcserver.CrpcResult
import com.stripe.core.crpcserver.CrpcService
import com.stripe.proto.net.rpc.base.RpcEC
import kotlinx.coroutines.runBlocking

/**
 * Generic abstract service interface and router. Do not instantiate or use directly.
 */
@Suppress(
    "WHEN_ENTRY_NOT_MANDATORY_BECAUSE_LAST",
    "MemberVisibilityCanBePrivate",
    "MISSING_KDOC_MODIFIERS",
    "MISSING_KDOC_ON_FUNCTION",
    "MISSING_KDOC_TOP_LEVEL"
)
/**
 * A concrete subclass must implement all six handlers, while the routing, casting and logging stay
 * here.
 */
public abstract class AuthenticationInterface : CrpcService {
    /**
     * Like the other five abstract handlers, this is called from a private bridge inside
     * runBlocking, so the thread that called handleRequest waits until it returns a result.
     */
    protected abstract suspend fun authenticateDevice(
        request: AuthenticateDeviceRequest,
        requestContext: CrpcRequestContext
    ): CrpcResult<AuthenticateDeviceResponse>

    protected abstract suspend fun createOrGetSessionToken(
        request: CreateOrGetSessionRequest,
        requestContext: CrpcRequestContext
    ): CrpcResult<CreateOrGetSessionResponse>

    protected abstract suspend fun deleteSessionToken(
        request: DeleteSessionTokenRequest,
        requestContext: CrpcRequestContext
    ): CrpcResult<DeleteSessionTokenResponse>

    protected abstract suspend fun generateAuthenticationChallenge(
        request: GenerateAuthenticationChallengeRequest,
        requestContext: CrpcRequestContext
    ): CrpcResult<GenerateAuthenticationChallengeResponse>

    protected abstract suspend fun registerPublicKey(
        request: RegisterPublicKeyRequest,
        requestContext: CrpcRequestContext
    ): CrpcResult<RegisterPublicKeyResponse>

    protected abstract suspend fun verifySessionToken(
        request: VerifySessionTokenRequest,
        requestContext: CrpcRequestContext
    ): CrpcResult<VerifySessionTokenResponse>

    /**
     * This must equal the serviceName that AuthenticationApi sends, "AuthenticationService", or
     * client calls will not reach this service. The loggers are given the different tag
     * "AuthenticationApi".
     */
    override val serviceName: String = "AuthenticationService"

    @Suppress(
        "UNCHECKED_CAST",
        "INAPPLICABLE_JVM_NAME",
        "RedundantSuppression",
        "STRING_CAN_BE_TEMPLATE"
    )
    /**
     * Method matching is exact and case-sensitive. For example, "VerifySessionToken" with a
     * VerifySessionTokenRequest calls verifySessionToken, but "verifySessionToken" falls to the
     * BAD_REQUEST branch. The unchecked casts only widen the typed result to CrpcResult<Message<*,
     * *>>.
     */
    override fun handleRequest(
        method: String,
        request: Message<*, *>,
        requestContext: CrpcRequestContext
    ): CrpcResult<Message<*, *>> = when (method) {
        "RegisterPublicKey" -> {
            // The request must already be a RegisterPublicKeyRequest. A message of another type
            // makes this cast throw ClassCastException before any logger or handler runs.
            val requestCasted = request as RegisterPublicKeyRequest
            for (logger in loggers) {
                // Pre-call hooks run in order of the loggers collection, and all of them finish
                // before the handler starts.
                logger.preCallAction("AuthenticationApi", method, requestCasted)
            }
            (handleRegisterPublicKey(requestCasted, requestContext) as CrpcResult<Message<*, *>>).also {
                // This runs only if the handler returned normally, and it also sees RpcError
                // results. If the handler throws, no post-call hook runs.
                for (logger in loggers) {
                    logger.postCallAction("AuthenticationApi", method, it)
                }
            }
        }
        "AuthenticateDevice" -> {
            // Each branch repeats the same steps with its own types: cast, log before, call the
            // bridge, log after.
            val requestCasted = request as AuthenticateDeviceRequest
            for (logger in loggers) {
                logger.preCallAction("AuthenticationApi", method, requestCasted)
            }
            (handleAuthenticateDevice(requestCasted, requestContext) as CrpcResult<Message<*, *>>).also {
                for (logger in loggers) {
                    logger.postCallAction("AuthenticationApi", method, it)
                }
            }
        }
        "VerifySessionToken" -> {
            val requestCasted = request as VerifySessionTokenRequest
            for (logger in loggers) {
                logger.preCallAction("AuthenticationApi", method, requestCasted)
            }
            (handleVerifySessionToken(requestCasted, requestContext) as CrpcResult<Message<*, *>>).also {
                for (logger in loggers) {
                    logger.postCallAction("AuthenticationApi", method, it)
                }
            }
        }
        "DeleteSessionToken" -> {
            val requestCasted = request as DeleteSessionTokenRequest
            for (logger in loggers) {
                logger.preCallAction("AuthenticationApi", method, requestCasted)
            }
            (handleDeleteSessionToken(requestCasted, requestContext) as CrpcResult<Message<*, *>>).also {
                for (logger in loggers) {
                    logger.postCallAction("AuthenticationApi", method, it)
                }
            }
        }
        "GenerateAuthenticationChallenge" -> {
            val requestCasted = request as GenerateAuthenticationChallengeRequest
            for (logger in loggers) {
                logger.preCallAction("AuthenticationApi", method, requestCasted)
            }
            (handleGenerateAuthenticationChallenge(requestCasted, requestContext) as CrpcResult<Message<*, *>>).also {
                for (logger in loggers) {
                    logger.postCallAction("AuthenticationApi", method, it)
                }
            }
        }
        "CreateOrGetSessionToken" -> {
            val requestCasted = request as CreateOrGetSessionRequest
            for (logger in loggers) {
                logger.preCallAction("AuthenticationApi", method, requestCasted)
            }
            (handleCreateOrGetSessionToken(requestCasted, requestContext) as CrpcResult<Message<*, *>>).also {
                for (logger in loggers) {
                    logger.postCallAction("AuthenticationApi", method, it)
                }
            }
        }
        else -> CrpcResult.RpcError(
            errorCode = RpcEC.BAD_REQUEST,
            message = "Unable to handle RPC request, method not found: $method",
            isTransient = false
        ) as CrpcResult<Message<*, *>>
    }

    /**
     * runBlocking lets the non-suspending handleRequest call the suspend handler, blocking the
     * current thread until the coroutine finishes and then returning its CrpcResult unchanged.
     */
    private fun handleAuthenticateDevice(
        request: AuthenticateDeviceRequest,
        requestContext: CrpcRequestContext
    ): CrpcResult<AuthenticateDeviceResponse> = runBlocking { authenticateDevice(request, requestContext) }

    private fun handleCreateOrGetSessionToken(
        request: CreateOrGetSessionRequest,
        requestContext: CrpcRequestContext
    ): CrpcResult<CreateOrGetSessionResponse> = runBlocking { createOrGetSessionToken(request, requestContext) }

    private fun handleDeleteSessionToken(
        request: DeleteSessionTokenRequest,
        requestContext: CrpcRequestContext
    ): CrpcResult<DeleteSessionTokenResponse> = runBlocking { deleteSessionToken(request, requestContext) }

    /**
     * This bridge works like the others, wrapping generateAuthenticationChallenge in runBlocking.
     */
    private fun handleGenerateAuthenticationChallenge(
        request: GenerateAuthenticationChallengeRequest,
        requestContext: CrpcRequestContext
    ): CrpcResult<GenerateAuthenticationChallengeResponse> = runBlocking {
        generateAuthenticationChallenge(request, requestContext)
    }

    private fun handleRegisterPublicKey(
        request: RegisterPublicKeyRequest,
        requestContext: CrpcRequestContext
    ): CrpcResult<RegisterPublicKeyResponse> = runBlocking { registerPublicKey(request, requestContext) }

    /**
     * This is the last of the six bridges, one per abstract handler, each used by exactly one
     * branch of handleRequest.
     */
    private fun handleVerifySessionToken(
        request: VerifySessionTokenRequest,
        requestContext: CrpcRequestContext
    ): CrpcResult<VerifySessionTokenResponse> = runBlocking { verifySessionToken(request, requestContext) }

    /**
     * Looks up a 'default' instance of the protocol buffer message used as the request structure for the given
     * method, or null if the method is unknown.
     */
    @Suppress("STRING_CAN_BE_TEMPLATE")
    override fun getMessage(method: String): Message<*, *>? = when (method) {
        "DeleteSessionToken" -> DeleteSessionTokenRequest()
        "RegisterPublicKey" -> RegisterPublicKeyRequest()
        "GenerateAuthenticationChallenge" -> GenerateAuthenticationChallengeRequest()
        "AuthenticateDevice" -> AuthenticateDeviceRequest()
        "VerifySessionToken" -> VerifySessionTokenRequest()
        "CreateOrGetSessionToken" -> CreateOrGetSessionRequest()
        else -> null
    }
}
