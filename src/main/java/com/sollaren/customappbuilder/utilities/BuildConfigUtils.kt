/*
 * Reports which build flavor the app was compiled as by comparing the generated BuildConfig.FLAVOR
 * string with fixed flavor names. Each check is plain string equality, so a flavor name added or
 * renamed in the build script matches none of them and every method returns false for it.
 */
package com.sollaren.customappbuilder.utilities

import com.att.workforcemanager.BuildConfig

class BuildConfigUtils {
    companion object {
        @JvmStatic
        fun isAttBased(): Boolean {
            // Three flavors match here, including the one isGov() checks, so both can be true at
            // once.
            return BuildConfig.FLAVOR == "attBase" || BuildConfig.FLAVOR == "attFedrampgovt" || BuildConfig.FLAVOR == "attFedrampcomm"
        }

        @JvmStatic
        fun isCabInternal(): Boolean {
            return BuildConfig.FLAVOR == "internalBase"
        }

        @JvmStatic
        fun isEncoreBased(): Boolean {
            // The flavor isSecure() checks is one of these two, so both can be true together.
            return BuildConfig.FLAVOR == "encoreBase" || BuildConfig.FLAVOR == "encoreSeccomm"
        }

        @JvmStatic
        fun isGov(): Boolean {
            return BuildConfig.FLAVOR == "attFedrampgovt"
        }

        @JvmStatic
        fun isRepublic(): Boolean {
            return BuildConfig.FLAVOR == "attRepublic"
        }

        @JvmStatic
        fun isSecure(): Boolean {
            return BuildConfig.FLAVOR == "encoreSeccomm"
        }
    }
}
