/*
 * Hands out coroutine scopes, dispatchers and schedulers; the qualifier annotation on each method
 * tells apart results that share a return type, such as the three dispatchers.
 */
package com.stripe.core.scheduling.dagger

import com.stripe.core.dagger.Computation
import com.stripe.core.dagger.Global
import com.stripe.core.dagger.IO
import com.stripe.core.dagger.Main
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import n1.e_2
import x1.a_2

object SchedulingModule {

  @Global
  fun provideGlobalScope(): CoroutineScope {
    // GlobalScope has no job, so coroutines launched from it are never cancelled by a parent and
    // can outlive their caller.
    return GlobalScope
  }

  @Main
  fun provideMainDispatcher(): CoroutineDispatcher {
    return Dispatchers.Main
  }

  @IO
  fun provideIoDispatcher(): CoroutineDispatcher {
    return Dispatchers.IO
  }

  @Computation
  fun provideComputationDispatcher(): CoroutineDispatcher {
    return Dispatchers.Default
  }

  // Scheduler backed by the IO thread pool
  @IO
  fun provideIoScheduler(): e_2 {
    return a_2.c()
  }

  // Scheduler backed by the computation thread pool
  @Computation
  fun provideComputationScheduler(): e_2 {
    return a_2.a()
  }
}
