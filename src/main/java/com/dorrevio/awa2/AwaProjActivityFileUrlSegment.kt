package com.dorrevio.awa2

import java.net.URLEncoder

// Encodes one path segment; spaces become "%20" instead of "+".
internal object AwaProjActivityFileUrlSegment : Function1<String, CharSequence> {
    /**
     * Literal plus signs are encoded to %2B first, so only spaces become %20.
     */
    override fun invoke(seg: String): CharSequence =
        URLEncoder.encode(seg, "UTF-8").replace("+", "%20")
}
