/*
 * Creates the AES-backed EncryptDecrypt and sets its key store alias to the app's package name
 * before returning it.
 */
package com.sollaren.customappbuilder.data.encryption

import com.sollaren.customappbuilder.main.MainApp

class EncryptDecryptFactory {
    companion object {
        @JvmStatic
        fun create(): EncryptDecrypt {
            return AESEncryptDecrypt().also {
                // The alias is stored in a companion field shared by every AESEncryptDecrypt, so
                // this sets it for all instances.
                it.setDefaultKeyAlias(
                    MainApp
                        .getAppContext()
                        .packageName
                )
            }
        }
    }
}
