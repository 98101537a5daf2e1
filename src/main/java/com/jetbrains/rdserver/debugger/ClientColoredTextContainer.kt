package com.jetbrains.rdserver.debugger

import com.intellij.ui.ColoredTextContainer
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.rd.ide.model.ColoredTextContainerModel
import com.jetbrains.rd.platform.colors.toModel
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rdserver.RichTextBuilder

import java.awt.Color

import javax.swing.Icon

/**
 * Represents a text fragments container and simulates
 * [com.intellij.ui.ColoredTextContainer].
 * After filling, a model data class can be obtained to pass to Frontend later.
 */
class ClientColoredTextContainer : ColoredTextContainer {
    /**
     * Fragments build up in the order they are appended, and createModel builds from all of them.
     */
    private val builder = RichTextBuilder()
    private var tooltipText: String? = null
    private var icon: Icon? = null

    /**
     * The tag is dropped, so only text and attributes reach the model.
     */
    override fun append(fragment: String, attributes: SimpleTextAttributes, tag: Any?) {
        append(fragment, attributes)
    }

    override fun append(fragment: String, attributes: SimpleTextAttributes) {
        builder.append(fragment, attributes)
    }

    /**
     * A later call replaces an earlier icon; only the last one set reaches the model.
     */
    override fun setIcon(icon: Icon?) {
        this.icon = icon
    }

    /**
     * Only the last tooltip set reaches the model.
     */
    override fun setToolTipText(text: String?) {
        this.tooltipText = text
    }

    /**
     * Return a [ColoredTextContainerModel] that can be sent to Frontend.
     * @param backgroundColor a background color to be used, can be `null` if none.
     */
    fun createModel(backgroundColor: Color?): ColoredTextContainerModel =
        ColoredTextContainerModel(
            builder.build(),
            tooltipText,
            icon?.toModel(),
            backgroundColor?.toModel()
        )
}
