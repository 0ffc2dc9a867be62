/*
 * Client wrapper that sends a PostResponseRequest to IotResponseApiService's PostResponse method
 * and blocks until a typed CrpcResponse returns.
 */
package com.stripe.proto.iot_relay.pub.api

import com.stripe.core.crpcclient.CrpcClient
import com.stripe.core.crpcclient.CrpcResponse

class IotResponseApi(val client: CrpcClient) {
  fun postResponse(message: PostResponseRequest): CrpcResponse<PostResponseResponse> = client.blockingPost(
    service = "IotResponseApiService",
    method = "PostResponse",
    message = message,
    adapter = PostResponseRequest.ADAPTER,
    responseAdapter = PostResponseResponse.ADAPTER
  )
}
