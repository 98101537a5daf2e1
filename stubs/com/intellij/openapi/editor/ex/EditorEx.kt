// Stand-in for the host platform: the extended editor interface that editor implementations have.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor

interface EditorEx : Editor
