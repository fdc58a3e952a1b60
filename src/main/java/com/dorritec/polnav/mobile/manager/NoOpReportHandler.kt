package com.dorritec.polnav.mobile.manager

/**
 * Event callback that does nothing; PbsEventReporter passes it to addOrUpdateEvent.
 */
internal val NoOpReportHandler: (EventObject) -> Unit = { _: EventObject -> }
