package com.dorrevio.awa2

// Formats a byte as two lowercase hex digits.
internal object AwaProjActivityHex : Function1<Byte, CharSequence> {
    /**
     * Negative bytes still print two digits, e.g. -1 gives "ff".
     */
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
