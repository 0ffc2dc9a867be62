/*
 * Server-side base for IotResponseService. handleRequest routes "PostResponse" to the subclass's
 * suspend postResponse, which it runs blocking, and brackets the call with each logger's pre and
 * post hooks. getMessage supplies an empty PostResponseRequest for that name so incoming bytes can
 * be decoded. Any other method gets BAD_REQUEST from handleRequest and null from getMessage.
 */
package com.stripe.proto.iot_relay.pub.api

import com.squareup.wire.Message
import com.stripe.core.crpcserver.CrpcRequestContext
import com.stripe.core.crpcserver.CrpcResult
import com.stripe.core.crpcserver.CrpcService
import com.stripe.proto.net.rpc.base.RpcEC
import kotlinx.coroutines.runBlocking

abstract class IotResponseInterface: CrpcService {

  override val serviceName: String = "IotResponseService"

  override fun handleRequest(
    method: String,
    request: Message<*, *>,
    requestContext: CrpcRequestContext
  ): CrpcResult<Message<*, *>> {

    return when (method) {
      "PostResponse" -> {
        // The cast assumes the request came from getMessage for this same method; any other type
        // throws ClassCastException.
        val req = request as PostResponseRequest
        loggers.forEach { it.preCallAction("IotResponseApi", method, req) }
        handlePostResponse(req, requestContext).also { result ->
          loggers.forEach { it.postCallAction("IotResponseApi", method, result) }
        }
      }
      else -> {
        CrpcResult.RpcError<Message<*, *>>(
          responseCode = RpcEC.BAD_REQUEST,
          errorMessage = "Unable to handle RPC request, method not found: $method",
          errorOriginService = true
        )
      }
    }
  }

  override fun getMessage(method: String): Message<*, *>? {
    return when (method) {
      "PostResponse" -> PostResponseRequest()
      else -> null
    }
  }

  private fun handlePostResponse(request: PostResponseRequest, requestContext: CrpcRequestContext): CrpcResult<PostResponseResponse>{
    return runBlocking {
      postResponse(request, requestContext)
    }
  }

  protected abstract suspend fun postResponse(
    request: PostResponseRequest,
    requestContext: CrpcRequestContext
  ): CrpcResult<PostResponseResponse>
  }
