/*
 * An empty final class in the layer package; it declares no members.
 */
package com.dorritec.polnav.mobile.map.layer;

public final class EmptyLayerJ {
}
