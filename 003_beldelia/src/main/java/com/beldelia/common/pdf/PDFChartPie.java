/*
 * draw() makes three passes over the values in the same order, each skipping zero and negative
 * ones: slices, then share texts, then legend lines. The shared slice counter keeps slice and
 * legend colours matched. Angles start at pi/2 (the top) and decrease, which runs clockwise in
 * PDF's y-up space. The pie's size comes from the constructor's width and height less the title
 * space, and the legend's width from SRPDF's page width and margin.
 */
package com.beldelia.common.pdf;

import java.awt.Color;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * Pie chart: one slice per positive value, clockwise from the top in the order added, with the
 * share printed on slices of 5 % or more and a legend (label, value, share) to the right.
 */
public class PDFChartPie extends PDFChart {

	private static final Color[] COLORS = {
		new Color(52, 101, 164), new Color(237, 125, 49), new Color(112, 173, 71), new Color(255, 192, 0),
		new Color(91, 155, 213), new Color(165, 105, 189), new Color(38, 166, 154), new Color(229, 57, 53),
		new Color(141, 110, 99), new Color(120, 144, 156), new Color(192, 202, 51), new Color(236, 64, 122)
	};
	private static final float TITLE_SPACE = 24, LEGEND_SIZE = 8, LEGEND_LINE = 12, LEGEND_GAP = 20;

	/** x is the left edge; width and height bound the pie, the legend goes to its right. */
	public PDFChartPie(float x, float width, float height, String title) {
		// offsetY is always 0, so the pie starts at the y passed to draw.
		super(x, 0, width, height);
		this.title = title == null ? "" : title;
	}

	@Override
	public void draw(SRPDF pdf, float y, float h) throws Exception {
		PDPageContentStream cs = pdf.cs;
		PDFont font = pdf.getFont();
		PDFont bold = pdf.getFontBold();
		float top = y + offsetY;
		drawTitle(pdf, bold, top, h);

		double total = 0;
		// Only positive values count, so a negative one neither takes space nor changes the
		// shares.
		for (double v : values) if (v > 0) total += v;

		// The diameter is the smaller of the width and the height left under the title; below 20
		// points only the title is drawn.
		float d = Math.min(width, height - TITLE_SPACE);
		if (d < 20) return;
		float r = d / 2;
		float cx = x + width / 2;
		// The centre sits one radius below the title space, so the pie touches the top of its
		// area.
		float cy = h - top - TITLE_SPACE - r;

		// When every value is zero or negative, only "No data" is shown at the centre.
		if (total <= 0) {
			cs.setNonStrokingColor(Color.GRAY);
			text(cs, font, 9, cx - 20, cy, "No data");
			return;
		}

		// Slices, separated by thin white lines.
		cs.setStrokingColor(Color.WHITE);
		cs.setLineWidth(1f);
		double angle = Math.PI / 2;
		int slice = 0;
		for (int i = 0; i < values.size(); i++) {
			double v = values.get(i);
			if (v <= 0) continue;
			// Example: values 30 and 10 give sweeps of 270 and 90 degrees, and the first runs
			// clockwise from the top round to the left side.
			double sweep = 2 * Math.PI * v / total;
			// Colours repeat after 12 slices.
			cs.setNonStrokingColor(COLORS[slice % COLORS.length]);
			// A slice within 1e-6 of a whole turn is drawn as a circle without the radius lines.
			wedge(cs, cx, cy, r, angle, angle - sweep, sweep >= 2 * Math.PI - 1e-6);
			// The white stroke draws the thin gaps between slices.
			cs.fillAndStroke();
			angle -= sweep;
			slice++;
		}

		// Shares on the larger slices.
		cs.setNonStrokingColor(Color.WHITE);
		angle = Math.PI / 2;
		for (int i = 0; i < values.size(); i++) {
			double v = values.get(i);
			if (v <= 0) continue;
			double sweep = 2 * Math.PI * v / total;
			double share = v / total * 100;
			if (share >= 5) {
				String t = String.format(Locale.ROOT, "%.0f%%", share);
				double mid = angle - sweep / 2;
				// A single full slice has its share in the centre.
				double dist = share >= 99.95 ? 0 : r * 0.65;
				float tw = PDFTable.width(bold, LEGEND_SIZE, t);
				float tx = (float) (cx + Math.cos(mid) * dist) - tw / 2;
				// Lowering by a third of the font size centres the text height on that point.
				float ty = (float) (cy + Math.sin(mid) * dist) - LEGEND_SIZE / 3;
				text(cs, bold, LEGEND_SIZE, tx, ty, t);
			}
			angle -= sweep;
		}

		// Legend, as many lines as fit beside the pie.
		float lx = x + width + LEGEND_GAP;
		// This is the room from the legend start to the right margin, less 14 points for the
		// colour box and its gap; with under 30 points the legend is left out.
		float maxText = pdf.w - pdf.marginX - lx - 14;
		if (maxText < 30) return;
		// Example: a 120-point pie allows 10 legend lines; further values are left out of the
		// legend but still appear in the pie.
		int maxLines = Math.max(1, (int) (d / LEGEND_LINE));
		float ly = h - top - TITLE_SPACE;
		int line = 0;
		slice = 0;
		for (int i = 0; i < values.size() && line < maxLines; i++) {
			double v = values.get(i);
			if (v <= 0) continue;
			String share = String.format(Locale.ROOT, "%.1f%%", v / total * 100);
			String tail = "  " + format(v) + " (" + share + ")";
			String label = PDFTable.clean(font, labels.get(i)).replace('\n', ' ');
			// The label is cut so that the value and share always fit, but it keeps at least 10
			// points.
			label = fit(font, LEGEND_SIZE, label, Math.max(10, maxText - PDFTable.width(font, LEGEND_SIZE, tail)));
			float rowY = ly - line * LEGEND_LINE;
			cs.setNonStrokingColor(COLORS[slice % COLORS.length]);
			// The box's top is level with the row's top, and the text baseline sits 1 point above
			// the box's bottom.
			cs.addRect(lx, rowY - LEGEND_SIZE, LEGEND_SIZE, LEGEND_SIZE);
			cs.fill();
			cs.setNonStrokingColor(Color.BLACK);
			text(cs, font, LEGEND_SIZE, lx + LEGEND_SIZE + 6, rowY - LEGEND_SIZE + 1, label + tail);
			line++;
			slice++;
		}
	}

	/**
	 * Adds the outline of a slice from angle a1 down to a2 (radians, counter-clockwise from the
	 * x axis) to the path; the arc is made of Bezier segments of at most 90 degrees. A full circle
	 * has no line to the centre.
	 */
	private static void wedge(PDPageContentStream cs, float cx, float cy, float r, double a1, double a2, boolean full)
			throws Exception {
		if (full) {
			// A full turn is drawn from a1 all the way round, starting on the circle instead of at
			// the centre.
			a2 = a1 - 2 * Math.PI;
			cs.moveTo((float) (cx + r * Math.cos(a1)), (float) (cy + r * Math.sin(a1)));
		} else {
			cs.moveTo(cx, cy);
			cs.lineTo((float) (cx + r * Math.cos(a1)), (float) (cy + r * Math.sin(a1)));
		}
		// Arcs are split into quarter turns or less, and the small tolerance stops a sweep of
		// exactly 90 degrees from becoming two segments; e.g. 270 degrees gives 3 segments.
		int segments = (int) Math.ceil((a1 - a2) / (Math.PI / 2) - 1e-9);
		if (segments < 1) segments = 1;
		double step = (a2 - a1) / segments;
		// The usual control-point distance for a Bezier curve approximating a circular arc; step
		// is negative, so k is too, which points the control points clockwise along the tangents.
		double k = 4.0 / 3.0 * Math.tan(step / 4);
		double a = a1;
		for (int s = 0; s < segments; s++) {
			double b = a + step;
			double x0 = cx + r * Math.cos(a), y0 = cy + r * Math.sin(a);
			double x3 = cx + r * Math.cos(b), y3 = cy + r * Math.sin(b);
			double x1 = x0 - k * r * Math.sin(a), y1 = y0 + k * r * Math.cos(a);
			double x2 = x3 + k * r * Math.sin(b), y2 = y3 - k * r * Math.cos(b);
			cs.curveTo((float) x1, (float) y1, (float) x2, (float) y2, (float) x3, (float) y3);
			a = b;
		}
		// Closing the path returns to the centre for a slice, or to the start point for a full
		// circle.
		cs.closePath();
	}
}
