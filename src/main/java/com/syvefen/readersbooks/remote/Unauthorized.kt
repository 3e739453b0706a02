/*
 * An IOException with a fixed message, so IOException handlers also catch it.
 */
package com.syvefen.readersbooks.remote

import java.io.IOException

class Unauthorized : IOException("wrong login")
