/*
 * Empty base class for HistoryEntry that adds no fields or methods.
 */
package com.dorritec.polnav.mobile.dao;

public class HistoryEntryBase {
}
