// Stand-in for the host platform's API status annotations.
package org.jetbrains.annotations

class ApiStatus {
  annotation class Internal
  annotation class Experimental
}
