package com.sollaren.customappbuilder.models

/**
 * Options of the screens that are active for the user: the crew chooser reads which timekeeping
 * module definitions the crew's events may belong to.
 */
data class ScreenOptions(
    var crewOptions: CrewOptions? = null
) : BaseModel() {
    /**
     * Each definition names its company module id and the module versions it applies to.
     */
    data class CrewOptions(
        var timekeepingModules: List<TimekeepingModuleDefinition>? = null
    )
}
