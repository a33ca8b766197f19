/*
 * Lists the tracking choices: none, request only, response only, or all.
 */
package io.toro.martini.tracker;

public enum TrackMethod {
	NONE,
	REQUEST,
	RESPONSE,
	ALL;
}
