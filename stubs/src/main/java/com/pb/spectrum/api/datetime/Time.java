// Stand-in for the host platform that loads this module: a time of day.
package com.pb.spectrum.api.datetime;

import com.fasterxml.jackson.annotation.JsonValue;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

public class Time {
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");
	private final LocalTime time;

	private Time(LocalTime time) {
		this.time = time;
	}

	/** Reads a time such as 06:23:56. */
	public static Time valueOf(String text) {
		return new Time(LocalTime.parse(text, FORMAT));
	}

	@JsonValue
	@Override
	public String toString() {
		return time.format(FORMAT);
	}
}
