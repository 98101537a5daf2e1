package com.jetbrains.rdserver.toolWindow

import com.intellij.ui.content.Content
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeTab
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel

/** A client tab for [content] showing [component], titled and iconed as the content is. */
fun createBeTab(lifetime: Lifetime, content: Content, component: BeControl): BeTab =
  BeTab(content.displayName, content.icon?.toModel(), component)

/** The content's component converted to a control for the client, tracked while [lifetime] lasts. */
fun Content.createContentBeControl(trackOptions: TrackOptions, lifetime: Lifetime): BeControl =
  component.toBeModel(trackOptions, lifetime)
