package com.jetbrains.rdserver.portForwarding.internal.configuration

import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration

/**
 * A port exposed at [exposedUrl].
 */
class UrlExposureConfigurationImpl(override val exposedUrl: String) : PortConfiguration(), PortConfiguration.UrlExposure
