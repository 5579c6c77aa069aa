/*
 * Immutable id-and-name pair, so equal ids with different names are unequal.
 */
package br.com.brareria.tv

data class UnitItem(
    val id: Int,
    val name: String,
)
