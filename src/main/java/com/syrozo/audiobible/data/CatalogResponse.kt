/*
 * One catalog level: its current node, its breadcrumb path and its child nodes, each with an empty
 * or null default.
 */
package com.syrozo.audiobible.data

data class CatalogResponse(
    val current: CatalogNode? = null,
    val breadcrumbs: List<Breadcrumb> = emptyList(),
    val children: List<CatalogNode> = emptyList()
)
