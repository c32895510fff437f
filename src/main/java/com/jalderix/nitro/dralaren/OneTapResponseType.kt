package com.jalderix.nitro.dralaren

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

/**
 * An enum which can be represented as a TypeScript enum.
 */
@Keep
@Suppress(
  "RedundantVisibilityModifier", "RedundantUnitReturnType",
  "unused", "UNUSED_PARAMETER"
)
@DoNotStrip
enum class OneTapResponseType(val value: Int) {
    /**
     * Each constant's number is fixed; appending new constants keeps existing codes valid.
     */
    SUCCESS(0),
    NOSAVEDCREDENTIALFOUND(1),
    CANCELLED(2);

    companion object
}
