/*
 * Shared base for the bar and pie charts. Subclasses collect labels and values with add() and draw
 * on the content stream of the SRPDF passed in. The y given to draw counts from the top of the
 * page, so subclasses add offsetY and turn a top distance t into PDF space as h - t. text(),
 * fit(), format() and drawTitle() are shared helpers, with text widths measured by PDFTable.
 */
package com.beldelia.common.pdf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * Base of the charts SRPDF draws: a title and labelled values. SRPDF reserves height() plus 30
 * points from its current y and calls draw with that y (distance from the top edge) and the page
 * height, which turns it into PDF's bottom-up space as h - y.
 */
public abstract class PDFChart {

	public String title = "";

	/** Left edge on the page, offset below the y given to draw, and size of the chart area. */
	protected final float x, offsetY, width, height;
	protected final List<String> labels = new ArrayList<>();
	protected final List<Double> values = new ArrayList<>();

	protected PDFChart(float x, float y, float width, float height) {
		this.x = x;
		this.offsetY = y;
		this.width = width;
		this.height = height;
	}

	public void add(String label, double value) {
		// A null label becomes empty text, so labels and values stay the same length and matched
		// by index.
		labels.add(label == null ? "" : label);
		values.add(value);
	}

	public float height() {
		return height;
	}

	public abstract void draw(SRPDF pdf, float y, float h) throws Exception;

	/** Draws one line of text with its baseline at (tx, ty) in PDF space. */
	protected static void text(PDPageContentStream cs, PDFont font, float size, float tx, float ty, String s) throws IOException {
		cs.beginText();
		cs.setFont(font, size);
		cs.newLineAtOffset(tx, ty);
		cs.showText(s);
		cs.endText();
	}

	/** The text, shortened with "..." at the end until it fits the width. */
	protected static String fit(PDFont font, float size, String s, float maxWidth) throws Exception {
		if (PDFTable.width(font, size, s) <= maxWidth) return s;
		String t = s;
		while (t.length() > 0 && PDFTable.width(font, size, t + "...") > maxWidth) t = t.substring(0, t.length() - 1);
		return t.isEmpty() ? "" : t + "...";
	}

	/** Whole values without decimals, others with two digits. */
	protected static String format(double v) {
		// Example: 3.0 prints as "3" and 2.456 as "2.46"; whole values of 1e15 or more also use
		// the two-decimal form.
		if (v == Math.rint(v) && Math.abs(v) < 1e15) return Long.toString((long) v);
		return String.format(Locale.ROOT, "%.2f", v);
	}

	/** Draws the title centred over the chart with its baseline 12 points below top. */
	protected void drawTitle(SRPDF pdf, PDFont bold, float top, float h) throws Exception {
		if (title == null || title.isBlank()) return;
		// Line breaks become spaces, and the title is cut to the chart width, with a minimum of 50
		// points.
		String t = fit(bold, 12, PDFTable.clean(bold, title).replace('\n', ' '), Math.max(width, 50));
		float tw = PDFTable.width(bold, 12, t);
		pdf.cs.setNonStrokingColor(java.awt.Color.BLACK);
		// Centred within the width; a title wider than the chart starts at x.
		text(pdf.cs, bold, 12, x + Math.max(0, (width - tw) / 2), h - top - 12, t);
	}
}
