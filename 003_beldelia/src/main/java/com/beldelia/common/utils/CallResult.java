/*
 * Carries the outcome of an operation from the code that runs it to the code that answers the API.
 * The static factories build error or success results, setError turns an existing result into an
 * error, and json renders the result as reply text. Every result starts as a success with message
 * "" and a null value.
 */
package com.beldelia.common.utils;

import com.beldelia.common.srjson.SRJson;

/**
 * The outcome of an operation: error with a message (and the exception text, if one was thrown),
 * or success with an optional message or value.
 */
public class CallResult {

	public boolean error = false;
	public String message = "";
	/** The exception as text ("" when none). */
	public String exception = "";
	public Object value;

	public static CallResult error(String message) {
		CallResult r = new CallResult();
		r.error = true;
		r.message = message;
		return r;
	}

	public static CallResult error(String message, Exception e) {
		CallResult r = error(message);
		// String.valueOf gives the exception's class name followed by its message.
		r.exception = String.valueOf(e);
		return r;
	}

	public static CallResult error(Exception e) {
		// Exceptions without a message fall back to their toString, so the message is never null.
		return error(e.getMessage() == null ? e.toString() : e.getMessage(), e);
	}

	public static CallResult success() {
		return new CallResult();
	}

	public static CallResult success(String message) {
		CallResult r = new CallResult();
		r.message = message;
		return r;
	}

	public static CallResult success(Object value) {
		CallResult r = new CallResult();
		r.value = value;
		return r;
	}

	public CallResult setError(String message) {
		this.error = true;
		this.message = message;
		return this;
	}

	/**
	 * The API reply: {"success":false,"error":message}, or {"success":true} with "message" when
	 * set and "value" when not null.
	 */
	public String json() {
		if (error) {
			return JsonUtils.error(message);
		}
		SRJson json = new SRJson();
		json.add("success", true);
		// A null or empty message is left out of the reply.
		if (message != null && !message.isEmpty()) {
			json.add("message", message);
		}
		if (value != null) {
			json.add("value", value);
		}
		return json.toString();
	}
}
