package com.syvefen.readersbooks.remote

import kotlinx.serialization.Serializable

/**
 * Everything follow mode remembers.
 */
@Serializable
internal data class FollowState(val folders: List<Followed> = emptyList())
