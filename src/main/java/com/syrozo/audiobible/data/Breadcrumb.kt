/*
 * One step of a catalog path: a folder id and the name shown for it.
 */
package com.syrozo.audiobible.data

data class Breadcrumb(
    val id: Long,
    val name: String = ""
)
