/*
 * Builds and reads PromptPay payment payloads as plain text. [target] turns a phone number or
 * 13-digit ID into an account sub-tag and value. [payload] wraps that value with format, currency,
 * amount and country blocks through [tlv] and ends the string with a [crc16] block.
 * [idFromPayload] reads the same block layout back with [parseTlv].
 */
package app.renvatia.net

import java.util.Locale
import java.util.regex.Pattern

/**
 * PromptPay target formatting, EMVCo TLV framing, and CRC-16/CCITT
 * (CRC-16/IBM-3740). No QR rendering happens here; the returned String is
 * the raw payload text.
 */
object PromptPay {
    /**
     * Written into the tag-29 account block, and matched by [idFromPayload] to find that block
     * among tags 29 to 31.
     */
    private const val AID = "A000000677010111"
    private const val COUNTRY = "TH"
    private const val CURRENCY = "764" // ISO 4217 numeric: THB

    /** `NN` + 2-digit length + value. */
    private fun tlv(id: String, value: String): String =
        id + value.length.toString().padStart(2, '0') + value

    /** Splits TLV blocks by id; stops at the first malformed or truncated block. */
    private fun parseTlv(s: String): HashMap<String, String> {
        val out = HashMap<String, String>()
        var i = 0
        // A block needs its 4-character header; e.g. "5802TH" gives id "58", length 2 and value
        // "TH", then i moves on by 6.
        while (i + 4 <= s.length) {
            val id = s.substring(i, i + 2)
            val len = s.substring(i + 2, i + 4).toIntOrNull() ?: return out
            if (i + 4 + len > s.length) return out
            out[id] = s.substring(i + 4, i + 4 + len)
            i += 4 + len
        }
        return out
    }

    /** CRC-16/CCITT (poly 0x1021, init 0xFFFF, no reflect, xorOut 0); 4 uppercase hex. */
    fun crc16(input: String): String {
        var crc = 0xFFFF
        for (ch in input) {
            // Each char code enters as the high byte; masking after every shift keeps crc within
            // 16 bits.
            crc = crc xor (ch.code shl 8)
            repeat(8) {
                crc = if (crc and 0x8000 != 0) ((crc shl 1) xor 0x1021) else (crc shl 1)
                crc = crc and 0xFFFF
            }
        }
        return crc.toString(16).uppercase().padStart(4, '0')
    }

    /**
     * Raw [target] -> Pair(sub-tag, value), or null when it isn't a
     * valid PromptPay ID. Only digits are counted, then an 11-digit value that
     * starts with 66 is rewritten to 0+last-9.
     */
    fun target(raw: String): Pair<String, String>? {
        var digits = raw.filter { it.isDigit() }
        // For example, "+66 81 234 5678" filters to "66812345678", becomes "0812345678" and then
        // sub-tag 01 with value "0066812345678".
        if (digits.startsWith("66") && digits.length == 11) {
            digits = "0" + digits.substring(2)
        }
        if (Pattern.compile("^0\\d{9}$").matcher(digits).matches()) {
            return "01" to "0066" + digits.substring(1)
        }
        if (Pattern.compile("^\\d{13}$").matcher(digits).matches()) {
            return "02" to digits
        }
        return null
    }

    /** Recovers the receiver PromptPay proxy (10-digit mobile or 13-digit tax id). */
    fun idFromPayload(qr: String): String? {
        val tags = parseTlv(qr.trim())
        // The first of tags 29, 30 or 31 whose value contains the AID is taken; absent tags map to
        // null and are skipped.
        val ap = (29..31)
            .map { tags[it.toString()] }
            .firstOrNull { it?.contains(AID) == true } ?: return null
        val sub = parseTlv(ap)
        // Reverses [target]: "0066812345678" (13 chars) gives back "0812345678".
        sub["01"]?.let { m ->
            if (m.startsWith("0066") && m.length == 13) return "0" + m.substring(4)
        }
        sub["02"]?.let { t ->
            if (t.length == 13 && t.all { it.isDigit() }) return t
        }
        return null
    }

    /**
     * EMV MPM payload for the given amount in THB. Returns null for an
     * invalid target or amount.
     */
    fun payload(target: String, amount: Double): String? {
        val (sub, value) = target(target) ?: return null
        if (!amount.isFinite() || amount <= 0) return null

        // 29 merchant account: PromptPay AID + (01 mobile | 02 tax id)
        val merchant = tlv("00", AID) + tlv(sub, value)

        val body = tlv("00", "01") +                    // format
            tlv("01", "12") +                           // point of initiation
            tlv("29", merchant) +
            tlv("53", CURRENCY) +
            tlv("54", "%.2f".format(Locale.US, amount)) +
            tlv("58", COUNTRY)
        // The CRC covers the body plus its own "6304" header, so the four hex digits fill that
        // final block.
        return body + "6304" + crc16("$body" + "6304")
    }
}
