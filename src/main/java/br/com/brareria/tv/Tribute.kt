/*
 * Immutable author-and-text pair whose generated equals and copy cover both fields.
 */
package br.com.brareria.tv

data class Tribute(
    val author: String,
    val text: String,
)
