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
enum class GoogleSignInButtonNativeSize(val value: Int) {
    /**
     * Each `value` fixes the number for a constant; keep existing numbers stable.
     */
    STANDARD(0),
    WIDE(1),
    ICON(2);

    companion object
}
