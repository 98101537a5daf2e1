/*
 * Checks the conversion of Swing components to UI automation models on the EDT. A RiderWidgetLabel
 * becomes a BeButton whose content tracks the label's text and foreground, and whose pressed
 * signal replays a click on the label only while the lifetime lives. A run dashboard wrapper
 * becomes a model carrying its project id, its content id and a panel of converted children.
 * Teardown also runs on the EDT, ending the conversion lifetime before the session.
 */
package com.jetbrains.rdserver.ui

import com.intellij.ide.ui.RiderWidgetLabel
import com.intellij.platform.execution.dashboard.RunDashboardComponentWrapper
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeColor
import com.jetbrains.ide.model.uiautomation.BePanel
import com.jetbrains.ide.model.uiautomation.BeRiderWidgetLabel
import com.jetbrains.ide.model.uiautomation.BeRunDashboardComponentWrapper
import com.jetbrains.ide.model.uiautomation.BeneluxView
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.bootHost
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import java.awt.Color
import java.awt.EventQueue
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JLabel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConvertersTest {
  private val booted = bootHost()
  private val lifetime = LifetimeDefinition()

  @AfterEach
  fun tearDown() = EventQueue.invokeAndWait {
    lifetime.terminate()
    booted.sessionLifetime.terminate()
  }

  @Test
  fun `a widget label becomes a button whose client click is replayed on the label`() = EventQueue.invokeAndWait {
    val clicks = ArrayList<Int>()
    val label = RiderWidgetLabel("Run").apply {
      addMouseListener(object : MouseAdapter() { override fun mouseClicked(e: MouseEvent) { clicks.add(e.clickCount) } })
    }
    // Conversion is bound to the test lifetime, which decides how long property tracking and press
    // replay stay active.
    val button = label.toBeModel(TrackOptions(booted.session), lifetime) as BeButton
    val content = button.content as BeRiderWidgetLabel
    assertEquals("Run", content.text.value)

    label.foreground = Color.RED
    // Changing the label after conversion updates the model, so the foreground is tracked rather
    // than copied once.
    assertEquals(BeColor(Color.RED.rgb), content.foreground.value)
    button.pressed.fire(Unit)
    // A client press is delivered to the label as one mouse click with click count 1.
    assertEquals(listOf(1), clicks)

    // After the lifetime ends the press is no longer replayed, so the click list stays at one
    // entry.
    lifetime.terminate()
    button.pressed.fire(Unit)
    assertEquals(listOf(1), clicks)
  }

  @Test
  fun `a run dashboard wrapper carries project id, content id and its panel, whose unconverted children are projected`() = EventQueue.invokeAndWait {
    val wrapper = RunDashboardComponentWrapper(booted.project, 7).apply {
      add(RiderWidgetLabel("Stop"))
      add(JLabel("plain"))
    }
    val model = wrapper.toBeModel(TrackOptions(booted.session), lifetime) as BeRunDashboardComponentWrapper
    assertEquals(booted.project.getRdProjectId(), model.projectId)
    assertEquals(7, model.contentId)
    val children = (model.content as BePanel).children
    assertTrue(children[0] is BeButton)
    // The plain JLabel has no specific converter and is projected as a BeneluxView, while the
    // widget label still becomes a button.
    assertTrue(children[1] is BeneluxView)
  }
}
