/*
 * Groups remote book issues under a key and name, alongside a separate Long latest value.
 */
package com.syvefen.readersbooks.remote

class Periodical(val key: String, val name: String, val issues: List<RemoteBook>, val latest: Long)
