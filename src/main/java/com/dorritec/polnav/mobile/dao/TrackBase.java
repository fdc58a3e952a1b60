/*
 * Empty base class for Track that adds no fields or methods.
 */
package com.dorritec.polnav.mobile.dao;

public class TrackBase {
}
