/*
 * Receives encoded RPC requests through an AIDL update-listener callback and routes each one to
 * one of four abstract suspend handlers that a subclass supplies. onUpdate decodes the outer
 * RpcRequest, unwraps a notification or command, reads its common_metadata service_method and
 * inner payload, then hands the payload to a matching private handler. The handler decodes the
 * typed request, blocks on the subclass call and wraps the encoded reply in an RpcResponse. Decode
 * failures become BAD_REQUEST/INVALID_REQUEST responses instead of escaping the callback.
 */
package com.stripe.proto.iot_relay.pub.api

import com.stripe.core.aidlrpc.AidlRpcUpdateListener
import com.stripe.proto.iot_relay.pub.message.IotCommandRequest
import com.stripe.proto.iot_relay.pub.message.IotNotification
import com.stripe.proto.net.rpc.base.ApplicationEC
import com.stripe.proto.net.rpc.base.RpcEC
import com.stripe.proto.net.rpc.base.RpcRequest
import com.stripe.proto.net.rpc.base.RpcResponse
import com.stripe.wirecrpc.AidlWireClient
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okio.ByteString

/**
 * Subclasses supply only the four suspend methods; client and dispatcher are used just for binding
 * in init.
 */
abstract class ServerDrivenInterface(
    val client: AidlWireClient,
    val dispatcher: CoroutineDispatcher
) : AidlRpcUpdateListener.Stub() {

  // Binds to the IoT channel service and registers this instance as its update listener
  init {
    // The scope is not kept, so nothing here cancels the launched job; the constructor returns
    // before binding and registration finish.
    val scope = CoroutineScope(dispatcher)
    scope.launch {
      client.bindToService(
          "com.stripe.reader.application.RPC_REQUEST",
          "com.stripe.updater",
          "com.stripe.updater.services.IotChannelService"
      )
      // The qualified this is required because a plain this inside launch would be the
      // CoroutineScope receiver, not the listener.
      client.setUpdateListener("ServerDrivenService", this@ServerDrivenInterface)
    }
  }

  // server driven service

  abstract suspend fun processSetupIntent(
      request: ProcessSetupIntentRequest
  ): ProcessSetupIntentResponse
  abstract suspend fun processPaymentIntent(
      request: ProcessPaymentIntentRequest
  ): ProcessPaymentIntentResponse
  abstract suspend fun setReaderDisplay(
      request: SetReaderDisplayRequest
  ): SetReaderDisplayResponse
  abstract suspend fun cancelAction(
      request: CancelActionRequest
  ): CancelActionResponse

  /**
   * runBlocking holds the calling thread until processSetupIntent returns; an IOException from
   * decoding or from the handler becomes BAD_REQUEST, while other exceptions propagate to the
   * caller.
   */
  private fun handleProcessSetupIntent(payload: ByteString): RpcResponse {
    return try {
      val request = ProcessSetupIntentRequest.ADAPTER.decode(payload)
      val response = runBlocking { processSetupIntent(request) }
      RpcResponse(
        rpc_ec = RpcEC.RPC_OK,
        application_ec = ApplicationEC.OK,
        content = response.encodeByteString()
      )
    } catch (e: IOException) {
      RpcResponse(
        rpc_ec = RpcEC.BAD_REQUEST,
        application_ec = ApplicationEC.INVALID_REQUEST
      )
    }
  }

  /**
   * Same decode, block and wrap sequence as handleProcessSetupIntent, for payment intents.
   */
  private fun handleProcessPaymentIntent(payload: ByteString): RpcResponse {
    return try {
      val request = ProcessPaymentIntentRequest.ADAPTER.decode(payload)
      val response = runBlocking { processPaymentIntent(request) }
      RpcResponse(
        rpc_ec = RpcEC.RPC_OK,
        application_ec = ApplicationEC.OK,
        content = response.encodeByteString()
      )
    } catch (e: IOException) {
      RpcResponse(
        rpc_ec = RpcEC.BAD_REQUEST,
        application_ec = ApplicationEC.INVALID_REQUEST
      )
    }
  }

  /**
   * Same decode, block and wrap sequence, for reader display requests.
   */
  private fun handleSetReaderDisplay(payload: ByteString): RpcResponse {
    return try {
      val request = SetReaderDisplayRequest.ADAPTER.decode(payload)
      val response = runBlocking { setReaderDisplay(request) }
      RpcResponse(
        rpc_ec = RpcEC.RPC_OK,
        application_ec = ApplicationEC.OK,
        content = response.encodeByteString()
      )
    } catch (e: IOException) {
      RpcResponse(
        rpc_ec = RpcEC.BAD_REQUEST,
        application_ec = ApplicationEC.INVALID_REQUEST
      )
    }
  }

  /**
   * Same decode, block and wrap sequence, for cancel requests.
   */
  private fun handleCancelAction(payload: ByteString): RpcResponse {
    return try {
      val request = CancelActionRequest.ADAPTER.decode(payload)
      val response = runBlocking { cancelAction(request) }
      RpcResponse(
        rpc_ec = RpcEC.RPC_OK,
        application_ec = ApplicationEC.OK,
        content = response.encodeByteString()
      )
    } catch (e: IOException) {
      RpcResponse(
        rpc_ec = RpcEC.BAD_REQUEST,
        application_ec = ApplicationEC.INVALID_REQUEST
      )
    }
  }

  /**
   * Always returns encoded response bytes; a null payload makes requireNotNull throw
   * IllegalArgumentException, which the last catch turns into BAD_REQUEST.
   */
  override fun onUpdate(payload: ByteArray?): ByteArray {
    return try {
      val rpcRequest = RpcRequest.ADAPTER.decode(requireNotNull(payload))
      // Any method other than notification or command yields null here, so serviceMethod is also
      // null and the request ends in the BAD_REQUEST branch.
      val rpcRequestContentsData = when (rpcRequest.method) {
        "notification" -> IotNotification.ADAPTER.decode(rpcRequest.content)
        "command" -> IotCommandRequest.ADAPTER.decode(rpcRequest.content)
        else -> null
      }

      // The casts match because both when blocks key on the same method; missing common_metadata
      // leaves serviceMethod null.
      val serviceMethod = when (rpcRequest.method) {
        "notification" -> (rpcRequestContentsData as IotNotification).common_metadata?.service_method
        "command" -> (rpcRequestContentsData as IotCommandRequest).common_metadata?.service_method
        else -> null
      }

      // Shadows the nullable parameter; EMPTY is only reached when serviceMethod is already null,
      // so it is never decoded.
      val payload = when (rpcRequest.method) {
        "notification" -> (rpcRequestContentsData as IotNotification).payload
        "command" -> (rpcRequestContentsData as IotCommandRequest).payload
        else -> ByteString.EMPTY
      }

      // For example, method "command" with service_method "CancelAction" calls handleCancelAction
      // with the command's payload.
      val response = when (serviceMethod) {
        "ProcessSetupIntent" -> {
          handleProcessSetupIntent(payload)
        }
        "ProcessPaymentIntent" -> {
          handleProcessPaymentIntent(payload)
        }
        "SetReaderDisplay" -> {
          handleSetReaderDisplay(payload)
        }
        "CancelAction" -> {
          handleCancelAction(payload)
        }
        else -> RpcResponse(
          rpc_ec = RpcEC.BAD_REQUEST,
          application_ec = ApplicationEC.INVALID_REQUEST
        )
      }
      return response.encode()
    } catch (e: IOException) {
      RpcResponse(
        rpc_ec = RpcEC.BAD_REQUEST,
        application_ec = ApplicationEC.INVALID_REQUEST
      ).encode()
    } catch (e: IllegalArgumentException) {
      RpcResponse(
        rpc_ec = RpcEC.BAD_REQUEST,
        application_ec = ApplicationEC.INVALID_REQUEST
      ).encode()
    }
  }
}
