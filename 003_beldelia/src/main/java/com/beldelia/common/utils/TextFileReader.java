/*
 * Pages backwards through a file by byte offsets. readReverse reads blocks towards the start of
 * the file, splits them at '\n', and returns the newest PAGE_LINES whole lines together with the
 * offset where the oldest of them begins. Passing that offset back as start continues further up
 * the file.
 */
package com.beldelia.common.utils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Reads a text file in pages from the end, for showing log files newest line first.
 */
public class TextFileReader {

	/** Lines in one page. */
	static final int PAGE_LINES = 200;
	/** Bytes read at most for one page (a longer single line is returned cut at its start). */
	static final int PAGE_BYTES = 512 * 1024;

	private final String path;

	public TextFileReader(String path) {
		this.path = path;
	}

	/**
	 * The lines that end before byte offset start, newest first, at most PAGE_LINES of them. A start
	 * of 0 or less (or past the end) reads from the end of the file.
	 */
	public TextFileReaderResponse readReverse(long start) {
		File file = new File(path);
		if (!file.isFile()) return TextFileReaderResponse.error("File not found: " + file.getName());

		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			long length = raf.length();
			long end = (start > 0 && start < length) ? start : length;

			// Read whole blocks backwards until the page has enough line breaks or the file starts.
			long pos = end;
			byte[] data = new byte[0];
			int breaks = 0;
			// Stopping only after PAGE_LINES + 1 breaks keeps the break before the oldest wanted
			// line, which marks where that line starts; 200 lines that each end in '\n' need 201
			// breaks.
			while (pos > 0 && breaks <= PAGE_LINES && data.length < PAGE_BYTES) {
				int n = (int) Math.min(8192, pos);
				pos -= n;
				// Each earlier block goes in front of what was already read, so data always runs
				// from pos to end in file order.
				byte[] block = new byte[n + data.length];
				raf.seek(pos);
				raf.readFully(block, 0, n);
				for (int i = 0; i < n; i++) if (block[i] == '\n') breaks++;
				System.arraycopy(data, 0, block, n, data.length);
				data = block;
			}
			TextFileReaderResponse r = new TextFileReaderResponse();
			if (data.length == 0) return r;

			// Line start offsets inside data. Before the file start the first piece may be partial.
			ArrayList<Integer> starts = new ArrayList<>();
			// Above the file start there is no earlier '\n', so offset 0 counts as a line start
			// only once the file start is reached; otherwise the piece before the first break may
			// be cut and is left out.
			if (pos == 0) starts.add(0);
			for (int i = 0; i < data.length; i++) {
				// A '\n' that is the last byte starts no line, so a file ending in a line break
				// gives no empty newest line.
				if (data[i] == '\n' && i + 1 < data.length) starts.add(i + 1);
			}
			if (starts.isEmpty()) starts.add(0);

			int first = Math.max(0, starts.size() - PAGE_LINES);
			ArrayList<String> lines = new ArrayList<>();
			for (int i = first; i < starts.size(); i++) {
				int from = starts.get(i);
				int to = i + 1 < starts.size() ? starts.get(i + 1) : data.length;
				String line = new String(data, from, to - from, StandardCharsets.UTF_8);
				lines.add(line.replaceAll("[\r\n]+$", ""));
			}
			Collections.reverse(lines);
			r.lines = lines;
			// Absolute file offset of the start of the oldest returned line; it is 0 only when
			// that line is the first line of the file.
			r.lastPosition = pos + starts.get(first);
			return r;
		} catch (Exception e) {
			return TextFileReaderResponse.error("Cannot read file: " + e.getMessage());
		}
	}
}
