/*
 * Lists the kinds a Para can have, with NORMAL as the default.
 */
package com.syvefen.readersbooks.books

enum class ParaKind { NORMAL, HEADING, LEAD, SMALL }
