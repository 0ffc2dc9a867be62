/*
 * Sets the view model's accent text color from the stored color string.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import android.graphics.Color

internal suspend fun CrewTimekeepingCrewChooserFragmentViewModel.applyAccentTextColor() {
    accentTextColor = Color.parseColor(dataAccess.accentTextColor)
}
