/*
 * Lays out a table on SRPDF pages: the builder methods collect columns, rows and options, and draw
 * then measures, wraps and paints everything from pdf.y downwards. draw works out the scaled
 * column widths and a cap on lines per cell once. It wraps the bold header and each row's cells
 * through clean and wrap, and asks pdf.addY for room before each row. It then hands the finished
 * lines to drawRow and moves pdf.y past each row itself. Columns must be added before draw, and a
 * row's cells map to columns by position.
 */
package com.beldelia.common.pdf;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * A table drawn into an SRPDF from its current y: optional heading, a header row, the rows and an
 * optional footer line. Cell text wraps inside its column; when a row does not fit on the page a
 * new page is opened and the header row is repeated. Columns wider in total than the page are
 * scaled down to fit.
 *
 * Column types set the alignment and number format: 1 number (right), 2 text (left),
 * 3 decimal number with two digits (right), 4 centred. Decimal values (double, float) are shown
 * with two digits in every column.
 */
public class PDFTable {

	/**
	 * Fill of the header row, fill of every second body row when borders are on, and colour of the
	 * cell lines.
	 */
	private static final Color HEADER_BACKGROUND = new Color(220, 226, 235);
	private static final Color ALTERNATE_BACKGROUND = new Color(245, 247, 250);
	private static final Color BORDER = new Color(150, 150, 150);
	/**
	 * Space in page units between a cell's edge and its text; wrap widths subtract it twice across
	 * and row heights add it twice down.
	 */
	private static final float PAD_X = 3, PAD_Y = 2;

	/** Title drawn above the table; charts of the same data reuse it. */
	public String heading = "";

	private final List<Column> columns = new ArrayList<>();
	private final List<PDFTableRow> rows = new ArrayList<>();
	private String footer = "";
	private float fontSize = 9;
	private boolean header = true;
	private boolean border = true;

	/**
	 * Settings fixed when the column is added: width is a wish in page units that draw may scale
	 * down, and type picks the alignment in drawRow and the formatting in format.
	 */
	private static class Column {
		final String title;
		final float width;
		final byte type;
		final String key;

		Column(String title, float width, byte type, String key) {
			this.title = title == null ? "" : title;
			this.width = width;
			this.type = type;
			this.key = key;
		}
	}

	public PDFTable heading(String heading) {
		this.heading = heading == null ? "" : heading;
		return this;
	}

	public PDFTable addColumnn(String title, float width, byte type) {
		return addColumnn(title, width, type, title);
	}

	/** key names the column's data (for example "Step Count"); the title is what is printed. */
	public PDFTable addColumnn(String title, float width, byte type, String key) {
		columns.add(new Column(title, width, type, key));
		return this;
	}

	public PDFTable fontSize(float size) {
		// Zero or negative sizes are ignored, so the previous size, 9 unless changed, stays.
		if (size > 0) fontSize = size;
		return this;
	}

	public PDFTable noHeader() {
		header = false;
		return this;
	}

	public PDFTable noBorder() {
		border = false;
		return this;
	}

	public PDFTable footer(String text) {
		footer = text == null ? "" : text;
		return this;
	}

	public PDFTable addRow(PDFTableRow row) {
		// A null row is skipped rather than drawn as a blank line.
		if (row != null) rows.add(row);
		return this;
	}

	/**
	 * Always adds a row, even with no values, which then draws as blank cells one line high.
	 */
	public PDFTable addRow(String... values) {
		PDFTableRow row = new PDFTableRow();
		for (String v : values) row.add(v);
		rows.add(row);
		return this;
	}

	/**
	 * Draws the table at pdf.y and leaves pdf.y below it. A table without columns draws only its
	 * heading and footer.
	 */
	void draw(SRPDF pdf) throws Exception {
		// Opens the first page when nothing has been drawn yet, so pdf.cs can be used below.
		if (pdf.cs == null) pdf.newPage();
		PDFont font = pdf.getFont();
		PDFont bold = pdf.getFontBold();

		if (!heading.isBlank()) {
			// Room for the heading with the header and a first row, so the heading is not left
			// alone at the foot of a page.
			pdf.addY(0, 70);
			// Newlines kept by clean become spaces so the heading stays on one line.
			pdf.h2(clean(bold, heading).replace('\n', ' '));
			pdf.addY(4, 0);
		}

		if (!columns.isEmpty()) {
			// Column widths scaled down when the table is wider than the page between the margins.
			float total = 0;
			// Widths below 1, including zero or negative ones, count as 1, so no column collapses
			// to nothing.
			for (Column c : columns) total += Math.max(c.width, 1);
			float avail = pdf.w - 2 * pdf.marginX;
			// Example: widths 100, 200 and 300 with 500 units between the margins give a scale of
			// 500/600, so 83.3, 166.7 and 250; a narrower table keeps its widths.
			float scale = total > avail ? avail / total : 1;
			float[] widths = new float[columns.size()];
			for (int i = 0; i < widths.length; i++) widths[i] = Math.max(columns.get(i).width, 1) * scale;

			// Line pitch is 1.25 times the font size, 11.25 at size 9; with 770 units between the
			// vertical margins that allows 68 whole lines, minus 6 gives 62 per cell, and never
			// fewer than 1.
			float lineHeight = fontSize * 1.25f;
			// The most lines one cell may take, so a row never needs more than one page.
			int maxLines = Math.max(1, (int) ((pdf.h - 2 * pdf.marginY) / lineHeight) - 6);

			List<List<String>> headerLines = null;
			float headerHeight = 0;
			// Header cells are wrapped once in bold and reused on every page the table spans.
			if (header) {
				headerLines = new ArrayList<>();
				for (int i = 0; i < widths.length; i++) {
					headerLines.add(wrap(bold, fontSize, clean(bold, columns.get(i).title), widths[i] - 2 * PAD_X, maxLines));
				}
				headerHeight = height(headerLines, lineHeight);
			}

			boolean headerDrawn = false;
			int index = 0;
			for (PDFTableRow row : rows) {
				List<List<String>> cellLines = new ArrayList<>();
				for (int i = 0; i < widths.length; i++) {
					// Missing trailing cells count as null and print blank; cells beyond the last
					// column are never drawn.
					Object value = i < row.cells.size() ? row.cells.get(i) : null;
					cellLines.add(wrap(font, fontSize, clean(font, format(value, columns.get(i).type)), widths[i] - 2 * PAD_X, maxLines));
				}
				// The row is as tall as its tallest cell.
				float rowHeight = height(cellLines, lineHeight);
				// The header goes with the first row; after a page break it is drawn again.
				boolean samePage = pdf.addY(0, rowHeight + (headerDrawn ? 0 : headerHeight));
				// A false answer from addY is read as a page break, so the header is repeated at
				// the top of the new page; with the header off this is never true.
				if (header && (!headerDrawn || !samePage)) {
					drawRow(pdf, bold, widths, headerLines, headerHeight, lineHeight, HEADER_BACKGROUND);
					pdf.y += headerHeight;
				}
				// Set even when the header is off, so later space requests no longer add
				// headerHeight and the check after the loop only fires for a table with no rows.
				headerDrawn = true;
				// Banding needs borders on: odd indexes, that is the second, fourth and later body
				// rows counted across page breaks, get the light fill.
				Color background = border && index % 2 == 1 ? ALTERNATE_BACKGROUND : null;
				drawRow(pdf, font, widths, cellLines, rowHeight, lineHeight, background);
				pdf.y += rowHeight;
				index++;
			}
			// A table with columns but no rows still shows its header row.
			if (header && !headerDrawn) {
				pdf.addY(0, headerHeight);
				drawRow(pdf, bold, widths, headerLines, headerHeight, lineHeight, HEADER_BACKGROUND);
				pdf.y += headerHeight;
			}
		}

		if (!footer.isBlank()) {
			// Moves 4 down and asks for room for one line of fontSize + 5 before the footer is
			// drawn.
			pdf.addY(4, fontSize + 5);
			PDPageContentStream cs = pdf.cs;
			cs.beginText();
			cs.setFont(bold, fontSize);
			cs.setNonStrokingColor(Color.BLACK);
			// The baseline sits fontSize + 2 below pdf.y, turned from the top-down pdf.y into
			// PDF's bottom-up coordinates.
			cs.newLineAtOffset(pdf.marginX, pdf.h - pdf.y - (fontSize + 2));
			cs.showText(clean(bold, footer).replace('\n', ' '));
			cs.endText();
			// Steps past the footer line.
			pdf.addY(fontSize + 5, 0);
		}
		// Leaves a gap of 8 after every table, with or without a footer.
		pdf.addY(8, 0);
	}

	/** Draws one row whose top is at pdf.y; the caller moves y on. */
	private void drawRow(SRPDF pdf, PDFont font, float[] widths, List<List<String>> cellLines, float rowHeight,
			float lineHeight, Color background) throws Exception {
		PDPageContentStream cs = pdf.cs;
		// pdf.y counts from the top of the page and PDF coordinates from the bottom, so the row's
		// top edge is pdf.h - pdf.y.
		float top = pdf.h - pdf.y;
		float x = pdf.marginX;
		float tableWidth = 0;
		for (float wd : widths) tableWidth += wd;

		// The fill is painted before the text so it lies underneath it.
		if (background != null) {
			cs.setNonStrokingColor(background);
			cs.addRect(x, top - rowHeight, tableWidth, rowHeight);
			cs.fill();
		}

		// Resets the fill colour, which the background changed, because text is painted with the
		// fill colour.
		cs.setNonStrokingColor(Color.BLACK);
		for (int i = 0; i < widths.length; i++) {
			List<String> lines = cellLines.get(i);
			byte type = columns.get(i).type;
			for (int l = 0; l < lines.size(); l++) {
				String line = lines.get(l);
				// Blank lines keep their height but draw nothing.
				if (line.isEmpty()) continue;
				float tw = width(font, fontSize, line);
				float tx;
				// Example for a cell 80 wide with text 30 wide: types 1 and 3 start at x + 47
				// (right-aligned, 3 from the edge), type 4 at x + 25 (centred, padding ignored),
				// and every other type at x + 3.
				if (type == 1 || type == 3) tx = x + widths[i] - PAD_X - tw;
				else if (type == 4) tx = x + (widths[i] - tw) / 2;
				else tx = x + PAD_X;
				float baseline = top - PAD_Y - l * lineHeight - fontSize;
				cs.beginText();
				cs.setFont(font, fontSize);
				cs.newLineAtOffset(tx, baseline);
				cs.showText(line);
				cs.endText();
			}
			// x moves to the left edge of the next column.
			x += widths[i];
		}

		// One outer rectangle for the row plus a vertical line at each inner column edge, stroked
		// together; rows that meet share their horizontal edges.
		if (border) {
			cs.setStrokingColor(BORDER);
			cs.setLineWidth(0.5f);
			x = pdf.marginX;
			cs.addRect(x, top - rowHeight, tableWidth, rowHeight);
			for (int i = 0; i < widths.length - 1; i++) {
				x += widths[i];
				cs.moveTo(x, top);
				cs.lineTo(x, top - rowHeight);
			}
			cs.stroke();
		}
	}

	private static float height(List<List<String>> cellLines, float lineHeight) {
		// Starts at 1, so a row of empty cells still takes one line; three lines at pitch 11.25
		// give 33.75 plus 4 of padding, 37.75.
		int lines = 1;
		for (List<String> l : cellLines) lines = Math.max(lines, l.size());
		return lines * lineHeight + 2 * PAD_Y;
	}

	/** Cell text of a value: decimals with two digits, numbers as they are, null as blank. */
	private static String format(Object value, byte type) {
		if (value == null) return "";
		// Doubles and floats get two decimals whatever the column type, NaN and infinity print as
		// '-', and Locale.ROOT keeps '.' as the separator.
		if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d)) return "-";
			return String.format(Locale.ROOT, "%.2f", d);
		}
		// Other numbers get two decimals only in type 3, so an integer 5 prints as 5.00 there and
		// as 5 elsewhere.
		if (type == 3 && value instanceof Number) return String.format(Locale.ROOT, "%.2f", ((Number) value).doubleValue());
		return value.toString();
	}

	/**
	 * Wraps text at the font size to the width, at spaces; a word wider than the width is split
	 * between characters. Line breaks in the text are kept. At most maxLines lines are returned.
	 */
	static List<String> wrap(PDFont font, float size, String text, float width, int maxLines) throws Exception {
		List<String> lines = new ArrayList<>();
		// The limit -1 keeps trailing empty pieces, so blank paragraphs become empty lines;
		// trailing ones are trimmed further down.
		for (String paragraph : text.split("\n", -1)) {
			String rest = paragraph.strip();
			if (rest.isEmpty()) {
				lines.add("");
				continue;
			}
			while (!rest.isEmpty()) {
				if (width(font, size, rest) <= width) {
					lines.add(rest);
					break;
				}
				// Longest prefix that fits (at least one character), then back to its last space.
				int cut = 1;
				while (cut < rest.length() && width(font, size, rest.substring(0, cut + 1)) <= width) cut++;
				// lastIndexOf also looks at index cut, the first character that did not fit, so a
				// space there breaks exactly at the fit. Example: if 'alpha beta' fits only up to
				// 'alpha be' (cut 8), the space at 5 gives 'alpha' and leaves 'beta'. Because cut
				// starts at 1, every line takes at least one character, so the loop ends even when
				// a single character is too wide.
				int space = rest.lastIndexOf(' ', cut);
				// Without a space before cut, a long word is split where it stops fitting.
				if (space > 0) cut = space;
				lines.add(rest.substring(0, cut).strip());
				rest = rest.substring(cut).strip();
			}
		}
		while (lines.size() > 1 && lines.get(lines.size() - 1).isEmpty()) lines.remove(lines.size() - 1);
		// Lines past maxLines are dropped without any mark; the copy detaches the result from the
		// subList view.
		if (lines.size() > maxLines) lines = new ArrayList<>(lines.subList(0, maxLines));
		return lines;
	}

	static float width(PDFont font, float size, String text) throws Exception {
		// PDFBox string widths are in thousandths of the font size: 500 units at size 9 make 4.5.
		return font.getStringWidth(text) / 1000 * size;
	}

	/**
	 * Text the font can show: control characters become spaces and characters without a glyph
	 * become '?', so showText cannot fail on them.
	 */
	static String clean(PDFont font, String text) {
		// A null text becomes empty, so callers can pass titles and values unchecked.
		if (text == null) return "";
		StringBuilder sb = new StringBuilder(text.length());
		text.codePoints().forEach(cp -> {
			// '\n' is kept for wrap; other control characters such as tabs or carriage returns
			// become spaces.
			if (cp == '\n') sb.append('\n');
			else if (Character.isISOControl(cp)) sb.append(' ');
			else sb.appendCodePoint(cp);
		});
		String s = sb.toString();
		try {
			// Measuring the whole string is the quick check; PDFBox throws when a character cannot
			// be encoded in the font, and that switches to checking one code point at a time.
			font.getStringWidth(s.replace("\n", ""));
			return s;
		} catch (Exception e) {
			StringBuilder ok = new StringBuilder(s.length());
			s.codePoints().forEach(cp -> {
				String c = new String(Character.toChars(cp));
				try {
					// Newlines are kept without being measured, since the font may have no glyph
					// for them.
					if (cp != '\n') font.getStringWidth(c);
					ok.append(c);
				} catch (Exception ex) {
					ok.append('?');
				}
			});
			return ok.toString();
		}
	}
}
