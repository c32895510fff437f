/*
 * Wraps a response body so the caller reads the same bytes while completion is detected. The
 * wrapped source signals completion on end-of-stream or close, and the flag makes onComplete run
 * once even when both happen, on any thread.
 */
package expo.modules.appmetrics.networkrequests

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Hands on `body`'s bytes unchanged and runs `onComplete` once: when the body has been read to its
 * end or closed, whichever comes first.
 */
class MetricsResponseBody(
  private val body: ResponseBody,
  private val onComplete: () -> Unit
) : ResponseBody() {
  /**
   * compareAndSet lets only the first of end-of-stream and close run onComplete.
   */
  private val completed = AtomicBoolean(false)
  /**
   * lazy, so body.source() is wrapped once and every source() call returns the same buffered
   * source.
   */
  private val source: BufferedSource by lazy {
    object : ForwardingSource(body.source()) {
      override fun read(
        sink: Buffer,
        byteCount: Long
      ): Long = super.read(sink, byteCount).also { if (it == -1L) complete() }

      override fun close() {
        try {
          super.close()
        } finally {
          complete()
        }
      }
    }.buffer()
  }

  override fun contentType(): MediaType? = body.contentType()

  /**
   * Forwards the declared length, -1 when unknown.
   */
  override fun contentLength(): Long = body.contentLength()

  override fun source(): BufferedSource = source

  private fun complete() {
    if (completed.compareAndSet(false, true)) onComplete()
  }
}
