package com.welbemex.transport.sni

enum class TlsWriteStrategy {
    SNI_SPLIT,
    TLS_RECORD_FRAGMENT,
    MULTI_FRAGMENT,
    HALF,
    RAW,
}
