package br.com.brareria.tv

/**
 * The funeral home of a station, with its units (the head office first).
 */
data class Funeral(
    val name: String,
    val units: List<UnitItem>,
    val id: Int = 0,
    val appUrl: String = "",
)
