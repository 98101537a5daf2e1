/*
 * Defines the extension point through which Gateway control-center tabs are contributed. Each
 * implementation supplies its tab's control from a lifetime and a project. By default, the project
 * overload forwards to the deprecated lifetime-only overload, and that overload throws by default.
 * An implementation therefore has to override at least one of the two.
 */
package com.jetbrains.rdserver.unattendedHost.customization.controlCenter

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.platform.codeWithMe.controlCenter.ControlCenterTabsCustomization
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlin.ReplaceWith
import kotlin.jvm.JvmStatic
import org.jetbrains.annotations.ApiStatus

interface GatewayControlCenterTabProvider : ControlCenterTabsCustomization {
  /**
   * Get the control associated with this tab
   */
  fun getControl(lifetime: Lifetime, project: Project): BeControl =
    @Suppress("DEPRECATION") getControl(lifetime)

  @ApiStatus.ScheduledForRemoval
  @Deprecated(
    "Use overload accepting a project",
    ReplaceWith("getControl(lifetime: Lifetime, project: Project)")
  )
  /**
   * error throws IllegalStateException, so calling getControl(lifetime, project) on a provider
   * that overrides neither method fails at runtime.
   */
  fun getControl(lifetime: Lifetime): BeControl =
    error("Missing a proper implementation. Please implement the method accepting a project")

  companion object {
    // Makes EP_NAME a static getter for Java callers, so they don't need to go through Companion.
    @JvmStatic
    val EP_NAME: ExtensionPointName<GatewayControlCenterTabProvider> =
      ExtensionPointName.create<GatewayControlCenterTabProvider>("com.intellij.gateway.customization.tab")
  }
}
