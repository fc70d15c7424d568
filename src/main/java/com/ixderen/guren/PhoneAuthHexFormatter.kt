/*
 * Formats one byte as two uppercase hex digits, for example -1 gives FF.
 */
package com.ixderen.guren

object PhoneAuthHexFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02X".format(b)
}
