/*
 * Stand-in for the Baidu Map SDK (com.baidu.mapapi), written for PocketGPS from the app's own calls,
 * not the maker's code.
 */
package com.baidu.mapapi.map;

/** A point of interest on the map; this map has none to tap, so none is ever handed out. */
public final class MapPoi {
}
