// Stand-in for the host platform: marks code that must run on the event dispatch thread.
package com.intellij.util.concurrency.annotations

annotation class RequiresEdt
