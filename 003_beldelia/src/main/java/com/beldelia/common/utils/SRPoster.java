/*
 * Sends form posts and, through postAndCheck, turns a JSON reply into a CallResult. post encodes
 * the fields with form, writes them as one fixed-length body, and returns the body text only for
 * 2xx replies. Every failure is logged through Debugger and becomes "". postAndCheck relies on
 * that: an empty body fails Jackson.create, so a network failure or an error status is reported as
 * an unparsable response.
 */
package com.beldelia.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.beldelia.server.statics.Timeouts;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * HTTP POST of form fields (application/x-www-form-urlencoded, UTF-8).
 */
public class SRPoster {

	/**
	 * Returns the response body, or "" when the request fails or the status is not 2xx.
	 */
	public String post(String url, Map<String, String> params) {
		HttpURLConnection con = null;
		try {
			byte[] body = form(params).getBytes(StandardCharsets.UTF_8);
			// Used in milliseconds for both connecting and reading, as HttpURLConnection expects.
			int timeout = Timeouts.HTTPRequestTimeout;
			con = (HttpURLConnection) URI.create(url).toURL().openConnection();
			con.setRequestMethod("POST");
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Declares the exact body length up front, so the body is streamed rather than
			// buffered and Content-Length is sent.
			con.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body);
			}
			int status = con.getResponseCode();
			if (status < 200 || status > 299) {
				Debugger.error("POST " + url + " HTTP " + status);
				return "";
			}
			try (InputStream in = con.getInputStream()) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				in.transferTo(b);
				return b.toString(StandardCharsets.UTF_8);
			}
		} catch (Exception ex) {
			Debugger.error("POST " + url + " failed: " + ex.getMessage());
			return "";
		} finally {
			if (con != null) con.disconnect();
		}
	}

	/**
	 * Posts and reads the JSON reply: success when "success" is true, else an error with the
	 * reply's "error" text.
	 */
	public CallResult postAndCheck(String url, Map<String, String> params) {
		JsonNode node = Jackson.create(post(url, params));
		if (node == null) return CallResult.error("Cannot parse api response");
		if (!Jackson.readBoolean(node, "success")) return CallResult.error(Jackson.read(node, "error"));
		return CallResult.success();
	}

	private static String form(Map<String, String> params) {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (b.length() > 0) b.append('&');
			b.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=');
			// URLEncoder writes spaces as '+', as this content type expects; {"a b": "x&y"} gives
			// a+b=x%26y, and a null value gives a+b= with an empty value.
			b.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), StandardCharsets.UTF_8));
		}
		return b.toString();
	}
}
