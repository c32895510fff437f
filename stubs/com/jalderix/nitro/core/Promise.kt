// Stand-in for the native-module bridge's Promise: settled once with a value or an error, which a caller waits for.
package com.jalderix.nitro.core

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class Promise<T> {
  private val settled = CountDownLatch(1)
  private var result: Result<T>? = null

  fun resolve(value: T) = settle(Result.success(value))

  fun reject(error: Throwable) = settle(Result.failure(error))

  @Synchronized
  private fun settle(outcome: Result<T>) {
    if (result != null) return
    result = outcome
    settled.countDown()
  }

  /** Waits until the promise is settled, then returns its value or throws its error. */
  fun await(timeoutMillis: Long = 10_000): T {
    check(settled.await(timeoutMillis, TimeUnit.MILLISECONDS)) { "Promise not settled within $timeoutMillis ms" }
    return result!!.getOrThrow()
  }
}
