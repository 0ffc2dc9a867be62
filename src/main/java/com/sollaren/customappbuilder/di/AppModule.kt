package com.sollaren.customappbuilder.di

import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.data.IDataAccess
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Application-wide bindings: the data access singleton for the view models Hilt builds.
 */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    @Provides
    fun provideDataAccess(): IDataAccess = DataAccess.getInstance()
}
