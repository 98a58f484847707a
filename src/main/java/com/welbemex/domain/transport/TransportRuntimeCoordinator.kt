package com.welbemex.domain.transport

class TransportRuntimeCoordinator(
    private val providers: List<TransportProvider>
) {
    suspend fun stopAll() {
        // Providers stop in reverse list order, and a failing stop never prevents the remaining
        // providers from stopping.
        providers.asReversed().forEach { provider ->
            runCatching { provider.stop() }
        }
    }

    suspend fun prepareFor(provider: TransportProvider) {
        // Every other provider is stopped; the target itself only when it is still running.
        providers.asReversed().forEach { candidate ->
            if (candidate === provider && !candidate.isRunning()) return@forEach
            // Failures are swallowed so every remaining candidate is still stopped.
            runCatching { candidate.stop() }
        }
    }
}
