/*
 * Orders SNI candidates by ascending priority, breaking ties by id, and promotes the last
 * successful one.
 */
package com.welbemex.transport.sni

import com.welbemex.domain.transport.SniCandidateConfig

class SniProfileSelector {
    fun order(
        candidates: List<SniCandidateConfig>,
        lastSuccessfulCandidateId: String?,
    ): List<SniCandidateConfig> {
        val sorted = candidates.sortedWith(compareBy(SniCandidateConfig::priority, SniCandidateConfig::id))
        val preferred = sorted.firstOrNull { it.id == lastSuccessfulCandidateId }
            ?: return sorted
        // Sorted [a, b, c] with last success b gives [b, a, c]; other entries sharing b's id are
        // dropped, and an unmatched id keeps the sorted order.
        return listOf(preferred) + sorted.filterNot { it.id == preferred.id }
    }
}
