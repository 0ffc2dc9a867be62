/*
 * Dagger binding that creates a new w_2 on every injection.
 */
package com.stripe.core.client.dagger

import dagger.Module
import dagger.Provides
import okhttp3.w_2

@Module
object HttpClientModule {
  @Provides
  fun provideHttpClient(): w_2 {
    return w_2()
  }
}
