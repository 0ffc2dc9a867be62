package com.stripe.core.crpcclient

import com.squareup.wire.Message
import com.stripe.proto.net.rpc.base.RpcRequest
import okhttp3.x_2

/**
 * Base class for custom actions run before and after a cRPC call.
 * Interceptors are equal when their names are equal.
 */
abstract class CustomCrpcInterceptor {
    abstract fun getName(): String

    abstract fun <M : Message<M, *>> preCallAction(
        okHttpRequest: x_2,
        rpcRequest: RpcRequest,
        apiRequest: M,
    )

    abstract fun <M : Message<M, *>, RE : Message<RE, *>> postCallAction(
        okHttpRequest: x_2,
        rpcRequest: RpcRequest,
        apiRequest: RE,
        crpcResponse: CrpcResponse<M>,
    )

    /**
     * Equality uses the name alone, so two instances with the same name count as duplicates in
     * sets and maps. hashCode matches this.
     */
    override fun equals(other: Any?): Boolean = other is CustomCrpcInterceptor && getName() == other.getName()

    override fun hashCode(): Int = getName().hashCode()
}
