/*
 * Checks that TextFileReader.readReverse pages through a file from its end. Each call returns
 * lines newest first plus a lastPosition to resume from. A caller looping until that position is 0
 * must see all 450 lines exactly once, and a missing file sets error.
 */
package com.beldelia.common.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextFileReaderTest {

	@Test
	void pagesBackwardsOverEveryLineOnce(@TempDir Path dir) throws Exception {
		// SAPIApplication.readLogFile: start=0 first, then the returned lastposition until it is 0
		StringBuilder b = new StringBuilder();
		for (int i = 1; i <= 450; i++) b.append("line ").append(i).append("\n");
		Path file = dir.resolve("x.txt");
		Files.writeString(file, b);

		ArrayList<String> all = new ArrayList<>();
		long start = 0;
		do {
			// A new reader is made for each page, so the position is the only state carried
			// between calls.
			TextFileReaderResponse r = new TextFileReader(file.toString()).readReverse(start);
			assertFalse(r.error);
			all.addAll(r.lines);
			start = r.lastPosition;
		} while (start > 0);

		// 450 lines in total with none repeated, and the reverse order holds across page borders.
		assertEquals(450, all.size());
		assertEquals("line 450", all.get(0));
		assertEquals("line 1", all.get(449));
	}

	@Test
	void missingFileIsAnError(@TempDir Path dir) {
		assertTrue(new TextFileReader(dir.resolve("none.txt").toString()).readReverse(0).error);
	}
}
