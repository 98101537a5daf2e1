// Stand-in for the protocol models: a language the client highlights text in.
package com.jetbrains.rd.ide.model

data class RdLanguage(val id: String)
