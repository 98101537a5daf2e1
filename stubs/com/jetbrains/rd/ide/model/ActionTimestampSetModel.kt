// Stand-in for the protocol models: the timestamps a client sends with an action request.
package com.jetbrains.rd.ide.model

abstract class ActionTimestampModel

class ActionTimestampSetModel(val models: List<ActionTimestampModel>)
