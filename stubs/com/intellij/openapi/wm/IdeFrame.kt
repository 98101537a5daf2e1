// Stand-in for the host platform: the IDE's project frame.
package com.intellij.openapi.wm

interface IdeFrame
