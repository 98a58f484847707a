package com.welbemex.data.api

/**
 * Схема DTO для AmneziaWG конфигурации.
 */
data class AmneziaWGConfigDto(
    val jc: Int,      // Количество мусорных пакетов перед хендшейком
    val jmin: Int,    // Минимальный размер мусорного пакета
    val jmax: Int,    // Максимальный размер мусорного пакета
    val s1: Int,      // Padding для Init пакета
    val s2: Int,      // Padding для ответа на Init
    val s3: Int,      // Padding (S3)
    val s4: Int,      // Padding (S4)
    val h1: Long,     // Заголовок Initiation
    val h2: Long,     // Заголовок Response
    val h3: Long,     // Заголовок Cookie Reply
    val h4: Long,     // Заголовок Transport Data
    val i1: String? = null,  // Fake-пакет (CPS)
    val i2: String? = null,  // Fake-пакет (CPS)
    val i3: String? = null,  // Fake-пакет (CPS)
    val i4: String? = null,  // Fake-пакет (CPS)
    val i5: String? = null   // Fake-пакет (CPS)
)
