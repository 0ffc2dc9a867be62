/*
 * One module menu entry with a bitmap icon; its position and count stay mutable.
 */
package com.sollaren.customappbuilder.models

import android.graphics.Bitmap

data class ModuleMenuItem(
    val companyModuleId: Long,
    var position: Int,
    val title: String,
    val description: String?,
    val icon: Bitmap,
    val type: ModuleType,
    var count: Int,
)
