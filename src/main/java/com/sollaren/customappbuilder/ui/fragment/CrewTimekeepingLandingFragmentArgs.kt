/*
 * Holds the two required navigation arguments, a company module id and a module version, and moves
 * them into and out of a Bundle or a SavedStateHandle under the keys company_module_id and
 * module_version. The to* methods write both keys. The from* factories read them back and throw
 * IllegalArgumentException when a key is absent or its value is null, so a round trip through
 * either container yields an equal instance.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class CrewTimekeepingLandingFragmentArgs(
  val companyModuleId: Long,
  val moduleVersion: String
) : NavArgs {
  /**
   * Packs both values into a new Bundle; the keys must match the ones fromBundle reads, or the
   * receiving side throws.
   */
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putLong("company_module_id", this.companyModuleId)
    result.putString("module_version", this.moduleVersion)
    return result
  }

  fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result.set("company_module_id", this.companyModuleId)
    result.set("module_version", this.moduleVersion)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): CrewTimekeepingLandingFragmentArgs {
      // Sets the class loader before any read, so unparcelling of this Bundle's contents uses this
      // class's loader.
      bundle.classLoader = CrewTimekeepingLandingFragmentArgs::class.java.classLoader
      val __companyModuleId : Long
      if (bundle.containsKey("company_module_id")) {
        // getLong returns 0 for an absent key, so containsKey is checked first; otherwise a
        // missing id would pass silently as 0.
        __companyModuleId = bundle.getLong("company_module_id")
      } else {
        throw IllegalArgumentException("Required argument \"company_module_id\" is missing and does not have an android:defaultValue")
      }
      val __moduleVersion : String?
      if (bundle.containsKey("module_version")) {
        // A key that is present but mapped to null, e.g. after putString("module_version", null),
        // passes containsKey and is still rejected below.
        __moduleVersion = bundle.getString("module_version")
        if (__moduleVersion == null) {
          throw IllegalArgumentException("Argument \"module_version\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"module_version\" is missing and does not have an android:defaultValue")
      }
      return CrewTimekeepingLandingFragmentArgs(__companyModuleId, __moduleVersion)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle):
        CrewTimekeepingLandingFragmentArgs {
      val __companyModuleId : Long?
      if (savedStateHandle.contains("company_module_id")) {
        // The handle holds boxed values, so the id is read as Long? and a stored null is rejected
        // even when the key exists.
        __companyModuleId = savedStateHandle["company_module_id"]
        if (__companyModuleId == null) {
          throw IllegalArgumentException("Argument \"company_module_id\" of type long does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"company_module_id\" is missing and does not have an android:defaultValue")
      }
      val __moduleVersion : String?
      if (savedStateHandle.contains("module_version")) {
        __moduleVersion = savedStateHandle["module_version"]
        if (__moduleVersion == null) {
          throw IllegalArgumentException("Argument \"module_version\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"module_version\" is missing and does not have an android:defaultValue")
      }
      return CrewTimekeepingLandingFragmentArgs(__companyModuleId, __moduleVersion)
    }
  }
}
