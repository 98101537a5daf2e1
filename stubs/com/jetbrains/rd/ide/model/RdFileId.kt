// Stand-in for the protocol models: the id under which a client knows a FileId.
package com.jetbrains.rd.ide.model

data class RdFileId(val id: Int)
