package com.jetbrains.rdserver.status
