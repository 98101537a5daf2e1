// Stand-in for the host platform: a tabbed pane.
package com.intellij.ui.tabs

interface JBTabs
