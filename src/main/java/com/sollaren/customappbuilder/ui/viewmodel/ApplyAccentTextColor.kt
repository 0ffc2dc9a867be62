package com.sollaren.customappbuilder.ui.viewmodel

import android.graphics.Color

private suspend fun CrewTimekeepingCrewChooserFragmentViewModel.applyAccentTextColor() {
    // Color.parseColor throws IllegalArgumentException if the stored accent color string cannot be
    // parsed.
    setSelectionIndex(Color.parseColor(dataAccess.accentTextColor))
}
