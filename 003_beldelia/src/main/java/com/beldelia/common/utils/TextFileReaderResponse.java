/*
 * Carries either an error text or one page of lines. A caller must stop paging at lastPosition 0,
 * because readReverse treats a start of 0 as the end of the file.
 */
package com.beldelia.common.utils;

import java.util.ArrayList;

/**
 * One page of a text file read backwards. lines is newest first and null when nothing was read.
 * lastPosition is the byte offset of the oldest line returned: pass it as the next start to read
 * further back; 0 means the beginning of the file was reached.
 */
public class TextFileReaderResponse {

	public boolean error = false;
	public String errorText = "";
	public ArrayList<String> lines = null;
	public long lastPosition = 0;

	static TextFileReaderResponse error(String text) {
		TextFileReaderResponse r = new TextFileReaderResponse();
		r.error = true;
		r.errorText = text;
		return r;
	}
}
