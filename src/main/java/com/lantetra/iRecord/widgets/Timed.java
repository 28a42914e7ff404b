/*
 * Marker interface with no members, implemented by StopWatch.
 */
package com.lantetra.iRecord.widgets;

public interface Timed {
}
