/*
 * Lists the four kinds of tracked event that callers can choose from.
 */
package com.dortevia.sdk.utils;

public enum TrackedEventType {
	EXPERIMENT,
	TAP,
	ACTIVITY,
	BUTTON
}
