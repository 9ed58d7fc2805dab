// Stand-in for the host platform that loads this module: a calendar date.
package com.pb.spectrum.api.datetime;

import com.fasterxml.jackson.annotation.JsonValue;

import java.time.LocalDate;

public class Date {
	private final LocalDate date;

	private Date(LocalDate date) {
		this.date = date;
	}

	/** Reads an ISO date such as 2019-10-10. */
	public static Date valueOf(String text) {
		return new Date(LocalDate.parse(text));
	}

	@JsonValue
	@Override
	public String toString() {
		return date.toString();
	}
}
