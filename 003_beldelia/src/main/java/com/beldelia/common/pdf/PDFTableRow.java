/*
 * Holds a PDFTable row's values in order; PDFTable reads cells directly and formats each value
 * only when drawing.
 */
package com.beldelia.common.pdf;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a PDFTable: its cell values in column order. Values are shown as text when drawn;
 * a row with fewer values than columns leaves the rest blank.
 */
public class PDFTableRow {

	final List<Object> cells = new ArrayList<>();

	public void add(Object value) {
		cells.add(value);
	}
}
