/*
 * Copies the client type and client version out of the application information.
 */
package com.stripe.stripeterminal.internal.models

internal class VersionInfo(appInfo: ApplicationInformation) {
  private val clientType = appInfo.clientType
  private val clientVersion = appInfo.clientVersion
}
