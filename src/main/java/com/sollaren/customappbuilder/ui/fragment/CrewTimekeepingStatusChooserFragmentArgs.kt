/*
 * Holds the two arguments this screen needs, a module id and a version string, and converts them
 * to and from a Bundle or a SavedStateHandle under the keys "company_module_id" and
 * "module_version". Both from-methods throw IllegalArgumentException when either key is missing or
 * the version is null, so an instance is never built from partial input. The to-methods write the
 * same keys, so a round trip gives back an equal object.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.os.Bundle
import androidx.navigation.NavArgs

data class CrewTimekeepingStatusChooserFragmentArgs(
  val companyModuleId: Long,
  val moduleVersion: String
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putLong("company_module_id", this.companyModuleId)
    result.putString("module_version", this.moduleVersion)
    return result
  }

  fun toSavedStateHandle(): androidx.lifecycle.SavedStateHandle {
    val result = androidx.lifecycle.SavedStateHandle()
    result["company_module_id"] = this.companyModuleId
    result["module_version"] = this.moduleVersion
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): CrewTimekeepingStatusChooserFragmentArgs {
      // Sets the class loader the bundle uses when it unparcels its contents.
      bundle.classLoader = CrewTimekeepingStatusChooserFragmentArgs::class.java.classLoader
      val __companyModuleId : Long
      // Checking containsKey is needed because getLong returns 0 for a missing key, so a real id
      // of 0 could not be told apart from no id.
      if (bundle.containsKey("company_module_id")) {
        __companyModuleId = bundle.getLong("company_module_id")
      } else {
        throw IllegalArgumentException("Required argument \"company_module_id\" is missing and does not have an android:defaultValue")
      }
      val __moduleVersion : String?
      if (bundle.containsKey("module_version")) {
        __moduleVersion = bundle.getString("module_version")
        // The key can exist but map to null; for example, a bundle with company_module_id=42 and
        // module_version=null fails here rather than at the constructor.
        if (__moduleVersion == null) {
          throw IllegalArgumentException("Argument \"module_version\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"module_version\" is missing and does not have an android:defaultValue")
      }
      return CrewTimekeepingStatusChooserFragmentArgs(__companyModuleId, __moduleVersion)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: androidx.lifecycle.SavedStateHandle):
        CrewTimekeepingStatusChooserFragmentArgs {
      val __companyModuleId : Long?
      if (savedStateHandle.contains("company_module_id")) {
        // SavedStateHandle values are untyped; the assignment casts the stored value to Long?, and
        // a stored null is rejected because the constructor takes a non-null Long.
        __companyModuleId = savedStateHandle["company_module_id"]
        if (__companyModuleId == null) {
          throw IllegalArgumentException("Argument \"company_module_id\" of type long does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"company_module_id\" is missing and does not have an android:defaultValue")
      }
      val __moduleVersion : String?
      if (savedStateHandle.contains("module_version")) {
        // Same rule as the id: present-but-null is an error distinct from a missing key.
        __moduleVersion = savedStateHandle["module_version"]
        if (__moduleVersion == null) {
          throw IllegalArgumentException("Argument \"module_version\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"module_version\" is missing and does not have an android:defaultValue")
      }
      return CrewTimekeepingStatusChooserFragmentArgs(__companyModuleId, __moduleVersion)
    }
  }
}
