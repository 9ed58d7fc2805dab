// Stand-in for the host platform that loads this module: an instant, in milliseconds since the epoch.
package com.pb.spectrum.api.datetime;

public class DateTime {
	private final long timeInMilliSeconds;

	public DateTime(long timeInMilliSeconds) {
		this.timeInMilliSeconds = timeInMilliSeconds;
	}

	public long getTimeInMilliSeconds() {
		return timeInMilliSeconds;
	}
}
