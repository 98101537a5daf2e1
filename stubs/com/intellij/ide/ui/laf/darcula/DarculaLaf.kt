// Stand-in for the host platform: the bundled dark look and feel, whose class loader loads
// bundled theme resources.
package com.intellij.ide.ui.laf.darcula

class DarculaLaf
