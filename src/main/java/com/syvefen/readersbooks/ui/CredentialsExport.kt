package com.syvefen.readersbooks.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Remembers whether something was saved. */
class CredentialsExport { var saved by mutableStateOf(false) }
