package com.sollaren.customappbuilder.utilities

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat

import app.crash.report.core.CrashReporter

import com.sollaren.customappbuilder.jobs.PasswordStatusJob
import com.sollaren.customappbuilder.main.MainApp

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A class used for testing purposes.
 *
 * Implemented as an Object since only one should be used.
 */
object TestManager {
    // Debug
    private val log= LoggerFactory.getLogger(TestManager::class.java)

    // Broadcast arguments
    private const val MODE = "mode"
    private const val FORCE_CRASH = "force_crash"
    private const val FORCE_ERROR = "force_error"

    // Root test mode
    private const val ROOT_TEST_MODE_ARG = "rtm"

    const val DISABLED = -1
    const val FALSE = 0
    const val TRUE = 1

    private var rootTestMode = DISABLED

    fun getRootTestMode() = rootTestMode

    fun setRootTestMode(rootTestMode: Int) {
        this.rootTestMode = rootTestMode
    }

    // Password expired mode
    private const val PASSWORD_EXPIRE_DAYS_MODE_ARG = "ped"

    private const val DAYS_ARG = "days"
    private const val ENABLED_ARG = "en"

    private var passwordExpireDays = DISABLED

    fun getPasswordExpireDays() = passwordExpireDays

    fun setPasswordExpireDays(passwordExpireDays: Int) {
        this.passwordExpireDays = passwordExpireDays
    }

    // Intent action test mode: 1 makes ExtAppsManager launch an action that matches no activity
    private const val MANGLE_INTENT_ACTION_MODE_ARG = "mia"

    var mangleIntentAction = DISABLED

    // Device time check test mode: any value but -1 checks the device time every minute
    private const val FAST_DEVICE_TIME_CHECK_MODE_ARG = "fdtc"

    var fastDeviceTimeCheck = DISABLED

    // ===== Broadcast handling =====
    private val broadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Validate that the intent is the test broadcast
                if (Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.TEST", null)) {
                    handleBroadcast(intent, context)
                }
            }
        }
    }

    init {
        val appContext = MainApp.getAppContext();
        // Exported, since the test broadcast comes from outside the app (adb); Android 14 requires
        // the flag for a receiver of a non-system broadcast. Only a sender holding DUMP (the adb
        // shell, not other installed apps) is delivered to it.
        ContextCompat.registerReceiver(appContext, broadcastReceiver, IntentFilter("com.sollaren.customappbuilder.broadcast.TEST"), Manifest.permission.DUMP, null, ContextCompat.RECEIVER_EXPORTED)
    }

    internal fun handleBroadcast(intent: Intent?, context: Context?) {
        if (intent != null) {
            var mode: String? = intent.getStringExtra(MODE)
            log.debug("handleBroadcast(): mode={}",mode)
            when (mode) {
                FORCE_CRASH -> {
                    log.debug( "handleBroadcast(): Forcing Crash via adb command")
                    throw Exception("Test exception")
                }
                FORCE_ERROR -> {
                    log.debug( "handleBroadcast(): Forcing non-fatal error via adb command")
                    CrashReporter.handler.handleNonFatal(Exception("Non-fatal exception"))
                    if (context!=null) Utilities.showMessage(context, "A Non-fatal error has been sent")
                    return
                }
                PASSWORD_EXPIRE_DAYS_MODE_ARG -> {
                    passwordExpireDays = intent.getIntExtra (DAYS_ARG, DISABLED)
                    log.debug("handleBroadcast(): days={}",passwordExpireDays)
                    PasswordStatusJob.startJob()
                    return;
                }
                MANGLE_INTENT_ACTION_MODE_ARG -> {
                    mangleIntentAction = intent.getIntExtra(ENABLED_ARG, DISABLED)
                    log.debug("handleBroadcast(): mangleIntentAction={}", mangleIntentAction)
                    return
                }
                FAST_DEVICE_TIME_CHECK_MODE_ARG -> {
                    fastDeviceTimeCheck = intent.getIntExtra(ENABLED_ARG, DISABLED)
                    log.debug("handleBroadcast(): fastDeviceTimeCheck={}", fastDeviceTimeCheck)
                    return
                }
                ROOT_TEST_MODE_ARG -> {
                    rootTestMode = intent.getIntExtra (ENABLED_ARG, DISABLED)
                    log.debug("handleBroadcast(): enabled={}",rootTestMode)
                    return;
                }
            }
            log.debug( "handleBroadcast(): Invalid mode={}", mode)
        }
    }
}
