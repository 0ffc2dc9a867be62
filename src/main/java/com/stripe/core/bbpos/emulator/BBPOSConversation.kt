/*
 * Scripts an emulated card reader as a set of canned exchanges. Each Conversation pairs an Input,
 * which is a method name with its argument strings, with an ordered list of callbacks on
 * BBDeviceControllerListener. Together the exchanges cover one transaction path: serial start,
 * device info, EMV start, then application selection or final confirmation, then an online result
 * that ends in approval or decline. Card checks and cancellation are covered too. Several
 * conversations share an identical Input and differ only in their callbacks, so the set in use
 * decides the outcome. The shared constants below supply the application list and the two hex
 * strings passed as the auth request and the batch data.
 */
package com.stripe.core.bbpos.emulator

import com.stripe.bbpos.bbdevice.BBDeviceController.BBDeviceControllerListener
import com.stripe.bbpos.bbdevice.BBDeviceController.CheckCardMode
import com.stripe.bbpos.bbdevice.BBDeviceController.CheckCardResult
import com.stripe.bbpos.bbdevice.BBDeviceController.DisplayText
import com.stripe.bbpos.bbdevice.BBDeviceController.TransactionResult
import com.stripe.core.bbpos.BBPOSDeviceController
import com.stripe.core.bbpos.emulator.core.Conversation
import com.stripe.core.bbpos.emulator.core.Input
import java.util.Hashtable

/**
 * Currency code as a decimal Int. The trailing comment gives the same value in hex (3·256 + 4·16 +
 * 8 = 840), so update both if either changes.
 */
internal const val US_CURRENCY_CODE = 840 // 0x0348
/**
 * Readable name and identifier of the first test application. The listener never receives these
 * directly; it gets the TLV blob below through STANDARD_APP_LIST.
 */
internal const val STRIPE_TEST_CARD_CREDIT_APPLICATION_NAME = "Sample Credit"
internal const val STRIPE_TEST_CARD_CREDIT_APPLICATION_AID = "A000000003101001"
/**
 * Fixed hex literal passed as-is to onRequestSelectApplication as the first STANDARD_APP_LIST
 * entry. It is not built from the name and AID constants above, so editing those leaves this
 * string unchanged.
 */
internal const val STRIPE_TEST_CARD_CREDIT_APPLICATION_TLV_BLOB = "500B56697361204372656469744F08A0000000031010018701019F120D53747269706520437265646974"
/**
 * Readable name and identifier of the second test application, kept beside its blob but not used
 * to build it.
 */
internal const val STRIPE_TEST_CARD_PIN_CREDIT_APPLICATION_NAME = "Sample PIN Credit"
internal const val STRIPE_TEST_CARD_PIN_CREDIT_APPLICATION_AID = "A000000003101002"
/**
 * Second STANDARD_APP_LIST entry. Like the credit blob it is a standalone literal, so changes to
 * the neighbouring name or AID have to be made here by hand.
 */
internal const val STRIPE_TEST_CARD_PIN_CREDIT_APPLICATION_TLV_BLOB = "500B56697361204372656469744F08A0000000031010028701029F12105374726970652050494E204372656469"
/**
 * Answers a startSerial call that has no arguments with a single onSerialConnected callback.
 */
internal val START_SERIAL =
    Conversation<BBPOSDeviceController, BBDeviceControllerListener>(
        Input("startSerial", listOf()),
        listOf(
            { listener: BBDeviceControllerListener ->
                listener.onSerialConnected()
            }
        )
    )

/**
 * The map is copied into a Hashtable for onReturnDeviceInfo. A Hashtable rejects null keys and
 * values, so an unknown field such as hardwareVersion must be an empty string rather than null, or
 * building the table throws.
 */
internal val GET_DEVICE_INFO =
    Conversation<BBPOSDeviceController, BBDeviceControllerListener>(
        Input("getDeviceInfo", listOf()),
        listOf(
            { listener: BBDeviceControllerListener ->
                listener.onReturnDeviceInfo(
                    Hashtable(
                        mapOf(
                            "batteryPercentage" to "95",
                            "terminalSettingVersion" to "SZZZ_Generic_v8",
                            "deviceSettingVersion" to "SZZZ_Generic_v8",
                            "firmwareVersion" to "5.00.01.05",
                            "hardwareVersion" to "",
                            "pinKsn" to "88888A04100029E00002"
                        )
                    )
                )
            }
        )
    )

/**
 * Four callbacks run in the listed order: the card prompt, the wait for any entry mode, the
 * processing text, and the application list. The last lambda reads STANDARD_APP_LIST only when it
 * is invoked. That matters because this property is initialized before STANDARD_APP_LIST, which is
 * declared further down the file. Reading the list eagerly here would see null.
 */
internal val START_EMV_PROCESSING =
    Conversation<BBPOSDeviceController, BBDeviceControllerListener>(
        Input("startEmv", listOf("_")),
        listOf(
            { listener: BBDeviceControllerListener ->
                listener.onRequestDisplayText(
                    DisplayText.PRESENT_CARD,
                    ""
                )
            },
            { listener: BBDeviceControllerListener ->
                listener.onWaitingForCard(
                    CheckCardMode.SWIPE_OR_INSERT_OR_TAP
                )
            },
            { listener: BBDeviceControllerListener ->
                listener.onRequestDisplayText(
                    DisplayText.PROCESSING,
                    ""
                )
            },
            { listener: BBDeviceControllerListener ->
                listener.onRequestSelectApplication(STANDARD_APP_LIST)
            }
        )
    )

/**
 * Has the same Input as SELECT_APPLICATION_WITH_CONFIRMATION_REQUEST. This variant skips final
 * confirmation and goes straight to the online auth request after the remove-card text.
 */
internal val SELECT_APPLICATION =
    Conversation<BBPOSDeviceController, BBDeviceControllerListener>(
        Input("selectApplication", listOf("0")),
        listOf(
            { listener: BBDeviceControllerListener ->
                listener.onRequestDisplayText(
                    DisplayText.REMOVE_CARD,
                    ""
                )
            },
            { listener: BBDeviceControllerListener ->
                listener.onRequestOnlineProcess(
                    QUICK_CHIP_STANDARD_ONLINE_AUTH_REQUEST
                )
            }
        )
    )

/**
 * Differs from SEND_ONLINE_PROCESS_RESULT_APPROVE only in its argument string, display text and
 * transaction result. Both end with the same batch data before the result callback.
 */
internal val SEND_ONLINE_PROCESS_RESULT_DECLINE_OFFLINE =
    Conversation<BBPOSDeviceController, BBDeviceControllerListener>(
        Input("sendOnlineProcessResult", listOf("8A023035")),
        listOf(
            { listener: BBDeviceControllerListener ->
                listener.onRequestDisplayText(
                    DisplayText.DECLINED,
                    ""
                )
            },
            { listener: BBDeviceControllerListener ->
                listener.onReturnBatchData(QUICK_CHIP_FINAL_TLV_BLOB)
            },
            { listener: BBDeviceControllerListener ->
                listener.onReturnTransactionResult(
                    TransactionResult.DECLINED
                )
            }
        )
    )

/**
 * Approval path: the approved text, then the shared batch blob, then the APPROVED result, in that
 * order.
 */
internal val SEND_ONLINE_PROCESS_RESULT_APPROVE =
    Conversation<BBPOSDeviceController, BBDeviceControllerListener>(
        Input("sendOnlineProcessResult", listOf("8A023030")),
        listOf(
            { listener: BBDeviceControllerListener ->
                listener.onRequestDisplayText(
                    DisplayText.APPROVED,
                    ""
                )
            },
            { listener: BBDeviceControllerListener ->
                listener.onReturnBatchData(QUICK_CHIP_FINAL_TLV_BLOB)
            },
            { listener: BBDeviceControllerListener ->
                listener.onReturnTransactionResult(
                    TransactionResult.APPROVED
                )
            }
        )
    )

/**
 * Alternative reply to the same selectApplication Input as SELECT_APPLICATION. It only asks for
 * final confirmation, so the online request comes later from SEND_FINAL_CONFIRMATION_RESULT.
 */
internal val SELECT_APPLICATION_WITH_CONFIRMATION_REQUEST =
    Conversation<BBPOSDeviceController, BBDeviceControllerListener>(
        Input("selectApplication", listOf("0")),
        listOf({ listener: BBDeviceControllerListener -> listener.onRequestFinalConfirm() })
    )

/**
 * The argument is the Boolean true turned into a string, so the expected argument list is exactly
 * ["true"]. After confirmation it shows a wait text and issues the same online request that
 * SELECT_APPLICATION sends.
 */
internal val SEND_FINAL_CONFIRMATION_RESULT =
    Conversation<BBPOSDeviceController, BBDeviceControllerListener>(
        Input(
            "sendFinalConfirmResult",
            listOf(
                (
                    true
                    ).toString()
            )
        ),
        listOf(
            { listener: BBDeviceControllerListener ->
                listener.onRequestDisplayText(
                    DisplayText.PLEASE_WAIT,
                    ""
                )
            },
            { listener: BBDeviceControllerListener ->
                listener.onRequestOnlineProcess(QUICK_CHIP_STANDARD_ONLINE_AUTH_REQUEST)
            }
        )
    )

/**
 * Reports a successful cancellation with a single callback, whatever stage the card check is at.
 */
internal val CANCEL_CHECK_CARD =
    Conversation<BBPOSDeviceController, BBDeviceControllerListener>(
        Input(
            "cancelCheckCard",
            listOf()
        ),
        listOf({ listener: BBDeviceControllerListener ->
            listener.onReturnCancelCheckCardResult(true)
        })
    )

/**
 * List order is the order of the applications handed to onRequestSelectApplication: the credit
 * blob first, then the PIN credit blob.
 */
internal val STANDARD_APP_LIST = arrayListOf(
    STRIPE_TEST_CARD_CREDIT_APPLICATION_TLV_BLOB,
    STRIPE_TEST_CARD_PIN_CREDIT_APPLICATION_TLV_BLOB
)

/**
 * The argument is written in the braces-and-equals form of a map's toString output. A different
 * key order or spacing gives a different string. The result comes with an empty Hashtable, so no
 * card data accompanies INSERTED_CARD.
 */
internal val CHECK_CARD_STILL_INSERTED =
    Conversation<BBPOSDeviceController, BBDeviceControllerListener>(
        Input(
            "checkCard",
            listOf(
                "{checkCardMode=INSERT, checkCardTimeout=1}"
            )
        ),
        listOf(
            { listener: BBDeviceControllerListener ->
                listener.onWaitingForCard(
                    CheckCardMode.INSERT
                )
            },
            { listener: BBDeviceControllerListener ->
                listener.onReturnCheckCardResult(
                    CheckCardResult.INSERTED_CARD,
                    Hashtable<String, String>()
                )
            }
        )
    )

/**
 * Uses the same checkCard Input as CHECK_CARD_STILL_INSERTED and differs only in reporting
 * NO_CARD, so the two stand for the inserted and removed states of one check.
 */
internal val CHECK_CARD_REMOVED =
    Conversation<BBPOSDeviceController, BBDeviceControllerListener>(
        Input(
            "checkCard",
            listOf(
                "{checkCardMode=INSERT, checkCardTimeout=1}"
            )
        ),
        listOf(
            { listener: BBDeviceControllerListener ->
                listener.onWaitingForCard(
                    CheckCardMode.INSERT
                )
            },
            { listener: BBDeviceControllerListener ->
                listener.onReturnCheckCardResult(
                    CheckCardResult.NO_CARD,
                    Hashtable<String, String>()
                )
            }
        )
    )

/**
 * A compile-time constant, so its text is inlined where it is used. SELECT_APPLICATION and
 * SEND_FINAL_CONFIRMATION_RESULT both pass this string, so the two selection paths produce an
 * identical request.
 */
@Suppress("MaxLineLength")
// Online authorization request sent after an application is selected.
internal const val QUICK_CHIP_STANDARD_ONLINE_AUTH_REQUEST =
    "C00A88888851900028E0000FC408424242FFFFFF9999C28201A8A00E0D2D7AF4023D298799940A6EAECA807D8FBB5E474E6439C2F043372E0473C676395BBE7627F70F2F49257864EADF5514E1C6E21300446D5D41B2B102FE7E118BA0942FF2D50647BF19432A8C80582BF528DE83ED8913445932328BB8296DA229BF1CC9BAB213F6F80032D85B746D3A4D1F5F597E49CEF890182868717AC0B4CA8A5EA1C44335B1F86E6C697F77F36BD20296FF239ABEE3F80F017A6E3BF8E656EB6B56610C8CC0E07CA2103A51FF8CD3A9DC9C49D4A2C7A26B305B956E937573393074624F7AEA2202605664A4880B60388463E2E930086190F7F6E23307388910977DB7495D3EA0BED37ED82938F1C9B745FD3B15BE412563867E9A23E103A92D92914548558DD24F4A46A356BCFEA529F9819C662B6F5AF3EA21242CC05E2B72B5C090D315BC30EE78F39E4809C98CF9E269E1B254FAADD7C9B7DB8C1CBA5F710F47DF8ECB1C9AD0896F1937433E1EABF47AFAF940741EA485470275DE3A4641A2D9DD9F101E8A93ED4D7932F045FEAC29FFEAE9EB9CEDD6C1FEE9E13D5865EEF1CB0FC069E8EC696354CFFC57FE753138ACD197BEBECEB5E1D0C3079E215DE534B8F38590C70A88888B51900023E0000DC8180521925DCBA354D62693B6A177913CEEF38BCD9B149195104F08A0000000031010015F24032112315F2A02084082020000950500000000009A035002239B0200009C01009F02060000005001009F03060000000000009F0607A00000000310109F100706310A03A000009F120D537472697065204372656469749F1A0208409F1C0831313232333334349F2608CE52E8D7144F711A9F2701809F330360B8009F34031E00009F360200379F37049BE880E29F390107DF826E0F575343353038393437303030303033DF834F0F575343353038393437303030303033DF080A88888951900027E0000DCD084475012097520310" // ktlint-disable max-line-length

/**
 * Shared by the approve and decline conversations, so the batch data a listener receives does not
 * vary with the transaction outcome.
 */
@Suppress("MaxLineLength")
// Batch data returned once the online process result has been sent.
internal const val QUICK_CHIP_FINAL_TLV_BLOB =
    "C30A88888804100186E0002DC408405551FFFFFF9969C582018081FCE418098C91F6A7BB63F4052717230823C38EB3C9E105A1809F5F037B869ED189022F833CB995C6C6DA8C5754B58891A58818D45F49E361EA69CA9057FE47BC420A18E12712C5D69A8783FEDBD6A50AF83780F7B1AE7999868D5644496A5F557D9409A0AE426F68D3987890DC9D570890A3BB5DF5F8F94CC8B42C1BFCC29A0629BA4F49FAB6BE33C2B373C3C38273678E78AE452A99C635DCF47A0786783AA4EDE882F1CE406D6E8150D38AFB251EF6134DDBB9786133667579F61FDDAF55F1214C45F9A66FDF533F838294165C7726C91ED5A113FD2A42A515B1C5246C93DB65F6739AC6C4597232F338C2ADB8CAE520B38E854AF48D40889CEDF2F4FEE4F39E28DEC3ABD86095DEF1B10ECE028BAF445B05512DB5F8A053F7D411A022E392C3D798E0256B68303D3AB06293F1133F2002DEE778CECEB6EA766C37646DB14C9B8766D2E7443E4B52BCB7420E8FC9D89CC05F630D9CDE1213D56C04B3845276C21F177F80F9A199387C4BCC65663D59DA66D0E87B1A295BA219F023A7672DDF080C46000404100003E00000008ADC10D7A20AD7925E8E4BA4F66C565D7FE0A3C81865B536FCE228DBDB122EEB9022A3842C2B9EB67DA07D5630C70A88888B04100125E000284F08A0000000031010015F24032303315F2A02084082021C008408A000000003101001950580000080009A032103239B0268009C01009F02060000000050019F03060000000000009F0608A0000000031010019F100706310A0321B0009F120D537472697065204372656469749F1A0208409F1C0831313232333334349F26087478C4381F93A8F19F2701009F330360B8C89F34035E03009F3501219F360200149F370458BB09619F390105DF826E0F575343353133303334303030303133DF834F0F575343353133303334303030303133DF83620101" // ktlint-disable max-line-length

/**
 * Shares its startEmv Input with START_EMV_PROCESSING but never reaches application selection.
 * After the card prompt it shows NOT_ICC_CARD, returns empty batch data and ends with the NOT_ICC
 * result.
 */
internal val START_EMV_NO_ICC_CARD_INSERTED =
    Conversation<BBPOSDeviceController, BBDeviceControllerListener>(
        Input("startEmv", listOf("_")),
        listOf(
            { listener: BBDeviceControllerListener ->
                listener.onRequestDisplayText(
                    DisplayText.PRESENT_CARD,
                    ""
                )
            },
            { listener: BBDeviceControllerListener ->
                listener.onWaitingForCard(
                    CheckCardMode.SWIPE_OR_INSERT_OR_TAP
                )
            },
            { listener: BBDeviceControllerListener ->
                listener.onRequestDisplayText(
                    DisplayText.NOT_ICC_CARD,
                    ""
                )
            },
            { listener: BBDeviceControllerListener ->
                listener.onReturnBatchData("")
            },
            { listener: BBDeviceControllerListener ->
                listener.onReturnTransactionResult(
                    TransactionResult.NOT_ICC
                )
            }
        )
    )
