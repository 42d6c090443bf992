/*
 * Stand-in for OPPO push (com.coloros.mcssdk), written for PocketGPS from the app's own calls, not
 * the maker's code. The push server is not rebuilt: a registration id is made on this device.
 */
package com.coloros.mcssdk.mode;

/** One entry of a subscription answer; this stand-in subscribes nothing, so none is made. */
public class SubscribeResult {
}
