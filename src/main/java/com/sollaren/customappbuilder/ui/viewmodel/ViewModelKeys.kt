package com.sollaren.customappbuilder.ui.viewmodel

/**
 * The keys of the view models Hilt builds: each is the view model's class name, as in the map of
 * DaggerMainApp_HiltComponents_SingletonC.
 */
object ViewModelKeys {
    @JvmStatic
    fun attachmentsListActivityViewModelKey(): String = AttachmentsListActivityViewModel::class.java.name
}

object ModuleMenuViewModelKey {
    @JvmStatic
    fun moduleMenuViewModelKey(): String = ModuleMenuViewModel::class.java.name
}
