package com.dorritec.polnav.mobile.manager

/**
 * String callback that ignores its argument, for callers requiring a handler.
 */
internal val NoOpStringHandler: (String) -> Unit = { _: String -> }
