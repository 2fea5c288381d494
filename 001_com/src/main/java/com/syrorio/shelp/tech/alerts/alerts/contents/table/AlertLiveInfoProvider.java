package com.syrorio.shelp.tech.alerts.alerts.contents.table;

/**
 * Marks the source of live alert information for the technician's alerts table (the technician
 * client).
 */
public interface AlertLiveInfoProvider {
}
