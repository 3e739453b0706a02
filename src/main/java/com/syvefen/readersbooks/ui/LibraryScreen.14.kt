package com.syvefen.readersbooks.ui
