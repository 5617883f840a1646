/*
 * Identifies a product by id and billing type such as inapp or subs.
 */
package se.pelmevan.billy.flow

data class Sku(val id: String, val type: String)
