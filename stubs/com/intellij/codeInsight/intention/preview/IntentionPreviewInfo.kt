// Stand-in for the host platform: the preview of an intention or completion item.
package com.intellij.codeInsight.intention.preview

interface IntentionPreviewInfo
