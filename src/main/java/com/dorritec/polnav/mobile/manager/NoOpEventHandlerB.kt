package com.dorritec.polnav.mobile.manager

/**
 * Event callback that ignores its argument, for callers requiring a handler.
 */
internal val NoOpEventHandlerB: (EventObject) -> Unit = { _: EventObject -> }
