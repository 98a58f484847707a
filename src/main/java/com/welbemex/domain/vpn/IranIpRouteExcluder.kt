/*
 * Parses IPv4 CIDR blocks into inclusive ranges of 32-bit addresses held in Longs, merges
 * overlapping and touching ranges, subtracts the excluded ranges from the allowed ones, and turns
 * what remains back into the smallest set of CIDR blocks. The excluded list is merged once at
 * construction, so every excludeFrom call subtracts from a sorted, non-overlapping list, which
 * subtract depends on. fromAsset reads the blocks from a bundled text file, dropping everything
 * after a '#' and any blank line.
 */
package com.welbemex.domain.vpn

import android.content.Context

/**
 * Takes Iran's IPv4 blocks out of a WireGuard AllowedIPs list. IPv6 entries pass through as given.
 */
class IranIpRouteExcluder(excludedBlocks: List<String>) {
    /**
     * Sorted by start and free of overlaps after merge; subtract walks it in that order and needs
     * both properties. A malformed block makes construction throw from toRange.
     */
    private val excluded: List<LongRange> = merge(excludedBlocks.map(::toRange))

    /**
     * Returns the comma-separated CIDR blocks that cover every address of allowedIps except the
     * excluded ones; 0.0.0.0/0 becomes the blocks for everything else.
     */
    fun excludeFrom(allowedIps: String): String {
        // Blank entries, such as those from a trailing comma, are dropped before parsing.
        val entries = allowedIps.split(',').map(String::trim).filter(String::isNotEmpty)
        // Any entry containing a colon counts as IPv6 and is appended untouched after the IPv4
        // blocks.
        val (ipv6, ipv4) = entries.partition { ':' in it }
        val remaining = merge(ipv4.map(::toRange)).flatMap { range -> subtract(range, excluded) }
        // If every IPv4 address is excluded and there is no IPv6 entry, the result is an empty
        // string.
        return (remaining.flatMap(::toCidrs) + ipv6).joinToString(", ")
    }

    companion object {
        private const val ASSET_NAME = "iran_ipv4.txt"

        /**
         * toList runs inside useLines, so the whole sequence is read before the stream is closed.
         */
        fun fromAsset(context: Context): IranIpRouteExcluder =
            context.assets.open(ASSET_NAME).bufferedReader().useLines { lines ->
                IranIpRouteExcluder(lines.map { it.substringBefore('#').trim() }.filter(String::isNotEmpty).toList())
            }

        private fun toRange(cidr: String): LongRange {
            val address = cidr.substringBefore('/')
            // A block with no slash is a single address, read as /32.
            val prefix = cidr.substringAfter('/', "32").toIntOrNull()
            val octets = address.split('.').map { it.toIntOrNull() }
            // Octets such as "1a" or 256 and prefixes outside 0..32 throw
            // IllegalArgumentException, which propagates out of the constructor or excludeFrom.
            require(prefix != null && prefix in 0..32 && octets.size == 4 && octets.all { it != null && it in 0..255 }) {
                "Invalid IPv4 CIDR block: $cidr"
            }
            val value = octets.fold(0L) { acc, octet -> (acc shl 8) or octet!!.toLong() }
            // Long arithmetic keeps /0 working, since 1 shl 32 does not fit in an Int.
            val size = 1L shl (32 - prefix)
            // inv() also sets the upper 32 bits of the Long, so the mask keeps the start a 32-bit
            // address.
            val start = value and (size - 1).inv() and 0xFFFF_FFFFL
            return start..(start + size - 1)
        }

        /**
         * Touching ranges are joined as well as overlapping ones, because a range starting at last
         * + 1 counts as contiguous; empty input gives an empty list.
         */
        private fun merge(ranges: List<LongRange>): List<LongRange> =
            ranges.sortedBy { it.first }.fold(mutableListOf()) { merged, range ->
                val last = merged.lastOrNull()
                if (last != null && range.first <= last.last + 1) {
                    merged[merged.lastIndex] = last.first..maxOf(last.last, range.last)
                } else {
                    merged += range
                }
                merged
            }

        /**
         * Emits the gap before each excluded block that meets the range and moves next past the
         * block. Example: 0..99 minus [10..19, 50..59] gives 0..9, 20..49 and 60..99.
         */
        private fun subtract(range: LongRange, excluded: List<LongRange>): List<LongRange> {
            val result = mutableListOf<LongRange>()
            var next = range.first
            for (block in excluded) {
                // Skips blocks that lie wholly before next or wholly after the end of the range.
                if (block.last < next || block.first > range.last) continue
                if (block.first > next) result += next until block.first
                next = block.last + 1
            }
            // When an excluded block reaches past range.last, next ends beyond it and no tail is
            // added.
            if (next <= range.last) result += next..range.last
            return result
        }

        /** The fewest CIDR blocks that cover exactly this range. */
        private fun toCidrs(range: LongRange): List<String> {
            val blocks = mutableListOf<String>()
            var start = range.first
            while (start <= range.last) {
                // The largest aligned block starting at start has the size of start's lowest set
                // bit; address 0 is aligned to every size, so it begins with the whole 2^32 space.
                var size = if (start == 0L) 1L shl 32 else start and -start
                while (start + size - 1 > range.last) size = size shr 1
                // size is a power of two, so its trailing zero count is the number of host bits:
                // size 4 gives /30.
                val prefix = 32 - java.lang.Long.numberOfTrailingZeros(size)
                blocks += "${(start shr 24) and 255}.${(start shr 16) and 255}.${(start shr 8) and 255}.${start and 255}/$prefix"
                start += size
            }
            return blocks
        }
    }
}
