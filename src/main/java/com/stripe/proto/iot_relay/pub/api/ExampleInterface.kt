/*
 * Receives raw RPC payloads from a bound service through the AIDL update listener and dispatches
 * them to abstract suspend handlers that a subclass implements. Construction launches service
 * binding and listener registration on the given dispatcher. onUpdate decodes an RpcRequest,
 * unwraps a notification or command envelope, and takes the service method from its metadata.
 * handleEcho or handleAnnounce then decodes the typed request, runs the handler and wraps the
 * result in an RpcResponse. Decode failures, a null payload or an unknown method all yield an
 * encoded BAD_REQUEST/INVALID_REQUEST response.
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
This interface should be extended by the consumer of this library in order to implement the RPC method.
This interface takes care of deserializing the request and serializing the response to be sent back to the IOT server.
 */
abstract class ExampleInterface (
  val client: AidlWireClient,
  val dispatcher: CoroutineDispatcher
) : AidlRpcUpdateListener.Stub() {
  init {
    // Binding and registration run asynchronously, so the constructor returns before this object
    // is registered to receive updates.
    CoroutineScope(dispatcher).launch {
      client.bindToService("com.stripe.reader.application.RPC_REQUEST", "com.stripe.updater", "com.stripe.updater.services.IotChannelService")
      client.setUpdateListener("ExampleService", this@ExampleInterface)
    }
  }

  abstract suspend fun echo(request: EchoRequest): EchoResponse

  abstract suspend fun announce(request: AnnounceRequest): VoidResponse

  /**
   * requireNotNull throws IllegalArgumentException on a null payload, which the second catch turns
   * into an error response.
   */
  override fun onUpdate(payload: ByteArray?): ByteArray {
    return try {
      val commandRequest = RpcRequest.ADAPTER.decode(requireNotNull(payload))
      // Left unassigned so that each when branch must assign it exactly once before it is read.
      val cmdMethod: String?

      val methodPayload = when (commandRequest.method) {
        "notification" -> {
          val notif = IotNotification.ADAPTER.decode(commandRequest.content)
          cmdMethod = notif.common_metadata?.service_method
          notif.payload
        }
        "command" -> {
          val req = IotCommandRequest.ADAPTER.decode(commandRequest.content)
          cmdMethod = req.common_metadata?.service_method
          req.payload
        }
        else -> {
          // An unrecognised envelope type gives a null method, which falls to the error branch
          // below; the empty payload is never decoded.
          cmdMethod = null
          ByteString.EMPTY
        }
      }

      // For example, a "command" envelope whose metadata says "Echo" goes to handleEcho, while
      // missing metadata gives null and an error response.
      val response = when (cmdMethod) {
        "Echo" -> handleEcho(methodPayload)
        "Announce" -> handleAnnounce(methodPayload)

        else -> {
          RpcResponse(
            ec = RpcEC.BAD_REQUEST,
            ac = ApplicationEC.INVALID_REQUEST
          )
        }
      }
      response.encode()
    } catch (e: IOException) {
      return RpcResponse(
        ec = RpcEC.BAD_REQUEST,
        ac = ApplicationEC.INVALID_REQUEST
      ).encode()
    } catch (e: IllegalArgumentException) {
      return RpcResponse(
        ec = RpcEC.BAD_REQUEST,
        ac = ApplicationEC.INVALID_REQUEST
      ).encode()
    }
  }

  private fun handleEcho(payload: ByteString): RpcResponse {
    return try {
      val request = EchoRequest.ADAPTER.decode(payload)
      // runBlocking holds the calling thread until the suspend handler finishes.
      val response = runBlocking {
        echo(request)
      }
      RpcResponse(
        ec = RpcEC.RPC_OK,
        ac = ApplicationEC.OK,
        content = response.encodeByteString()
      )
    } catch (e: IOException) {
      // Only decode IOExceptions are mapped here; other exceptions from echo propagate to
      // onUpdate.
      RpcResponse(
        ec = RpcEC.BAD_REQUEST,
        ac = ApplicationEC.INVALID_REQUEST
      )
    }
  }

  /**
   * Follows the same decode, run and wrap steps as handleEcho, using the announce handler.
   */
  private fun handleAnnounce(payload: ByteString): RpcResponse {
    return try {
      val request = AnnounceRequest.ADAPTER.decode(payload)
      val response = runBlocking {
        announce(request)
      }
      RpcResponse(
        ec = RpcEC.RPC_OK,
        ac = ApplicationEC.OK,
        content = response.encodeByteString()
      )
    } catch (e: IOException) {
      RpcResponse(
        ec = RpcEC.BAD_REQUEST,
        ac = ApplicationEC.INVALID_REQUEST
      )
    }
  }
}
