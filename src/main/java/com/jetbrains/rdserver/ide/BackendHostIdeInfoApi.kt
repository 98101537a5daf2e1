package com.jetbrains.rdserver.ide

import com.jetbrains.rd.platform.codeWithMe.rpc.HostIdeInfoApi

/**
 * The host's side of HostIdeInfoApi, built anew for each request by BackendHostIdeInfoApiProvider.
 */
internal class BackendHostIdeInfoApi : HostIdeInfoApi
