/*
 * draw() runs in a fixed order: title, value range, tick labels (whose widest sets the axis
 * width), label layout, plot area, grid, bars with their value texts and labels, and finally the
 * axes. All positions are computed from the y and h passed in, so nothing is kept between calls
 * except labels, values and minMax.
 */
package com.beldelia.common.pdf;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.util.Matrix;

/**
 * Vertical bar chart: one bar per added value in the order added, a value axis with grid lines on
 * the left and the labels under the bars (turned upright when they are wider than a bar's slot).
 * The value range comes from the data unless minMax fixes it.
 */
public class PDFChartBar extends PDFChart {

	private static final Color BAR = new Color(52, 101, 164);
	private static final Color GRID = new Color(215, 215, 215);
	private static final Color AXIS = new Color(90, 90, 90);
	private static final float LABEL_SIZE = 7, VALUE_SIZE = 6, TITLE_SPACE = 22, MAX_LABEL = 60;
	private static final int TICKS = 5;

	/** Fixed value range of the axis; values outside it are cut at its ends. */
	public final MinMax minMax = new MinMax();

	public static class MinMax {
		private float min, max;
		private boolean fixed;

		public void values(float min, float max) {
			this.min = min;
			this.max = max;
			// A range counts as fixed only when max exceeds min; otherwise draw() computes it from
			// the data.
			this.fixed = max > min;
		}
	}

	public PDFChartBar(float x, float y, float width, float height) {
		super(x, y, width, height);
	}

	@Override
	public void draw(SRPDF pdf, float y, float h) throws Exception {
		PDPageContentStream cs = pdf.cs;
		PDFont font = pdf.getFont();
		PDFont bold = pdf.getFontBold();
		float top = y + offsetY;
		drawTitle(pdf, bold, top, h);

		int n = values.size();
		// With no values, only a "No data" text is drawn below the title.
		if (n == 0) {
			cs.setNonStrokingColor(AXIS);
			text(cs, font, 9, x + width / 2 - 20, h - top - TITLE_SPACE - height / 2, "No data");
			return;
		}

		// Value range: fixed, or from 0 (or the lowest negative value) up to a round maximum.
		double min, max, step;
		if (minMax.fixed) {
			min = minMax.min;
			max = minMax.max;
			step = (max - min) / TICKS;
		} else {
			// Starting both bounds at 0 keeps zero inside the range, so bars grow from a zero
			// line.
			double lo = 0, hi = 0;
			for (double v : values) {
				lo = Math.min(lo, v);
				hi = Math.max(hi, v);
			}
			// When all values are zero the range would be empty and valueY would divide by zero,
			// so the range becomes 0 to 1 instead.
			if (hi == lo) hi = lo + 1;
			// Example: values 3 and 17 give a raw step of 3.4, rounded up to 5, so the range is 0
			// to 20; the step is then recomputed as 20 / 5 = 4, giving ticks 0, 4, 8, 12, 16, 20.
			step = niceStep((hi - lo) / TICKS);
			min = Math.floor(lo / step) * step;
			max = Math.ceil(hi / step) * step;
			step = (max - min) / TICKS;
		}

		List<String> tickLabels = new ArrayList<>();
		float axisWidth = 0;
		for (int i = 0; i <= TICKS; i++) {
			String t = format(roundTick(min + step * i));
			tickLabels.add(t);
			axisWidth = Math.max(axisWidth, PDFTable.width(font, LABEL_SIZE, t));
		}
		// 6 points keep the tick labels off the axis line.
		axisWidth += 6;

		float plotLeft = x + axisWidth;
		float plotWidth = width - axisWidth;
		float slot = plotWidth / n;

		// Labels go under the bars, or upright when the widest does not fit its slot.
		List<String> names = new ArrayList<>();
		float labelWidth = 0;
		for (String l : labels) {
			// Each label is cut to 60 points before it is measured, so an upright label never
			// needs more than that.
			String s = fit(font, LABEL_SIZE, PDFTable.clean(font, l).replace('\n', ' '), MAX_LABEL);
			names.add(s);
			labelWidth = Math.max(labelWidth, PDFTable.width(font, LABEL_SIZE, s));
		}
		// Example: 10 bars in 300 points give 30-point slots, and a widest label of 40 points
		// turns every label upright.
		boolean upright = labelWidth > slot - 2;
		// Upright labels need their full width below the plot, while flat labels need only one
		// text line.
		float labelSpace = upright ? labelWidth + 6 : LABEL_SIZE + 6;

		// Plot area in PDF space.
		float plotTop = h - top - TITLE_SPACE;
		float plotBottom = h - top - height + labelSpace;
		float plotHeight = plotTop - plotBottom;
		// When title and labels leave too little room, only the title is drawn.
		if (plotHeight < 10) return;

		// Grid lines and value labels.
		cs.setLineWidth(0.5f);
		cs.setStrokingColor(GRID);
		for (int i = 0; i <= TICKS; i++) {
			// Tick i sits at i fifths of the plot height, matching tickLabels counted upward from
			// min.
			float gy = plotBottom + plotHeight * i / TICKS;
			cs.moveTo(plotLeft, gy);
			cs.lineTo(plotLeft + plotWidth, gy);
		}
		cs.stroke();
		cs.setNonStrokingColor(AXIS);
		for (int i = 0; i <= TICKS; i++) {
			String t = tickLabels.get(i);
			float gy = plotBottom + plotHeight * i / TICKS;
			// Each tick label is right-aligned 3 points left of the axis and lowered by a third of
			// the font size to centre it on its grid line.
			text(cs, font, LABEL_SIZE, plotLeft - 3 - PDFTable.width(font, LABEL_SIZE, t), gy - LABEL_SIZE / 3, t);
		}

		// Bars start at zero, or at the axis end when zero is outside the range.
		float zero = valueY(Math.max(min, Math.min(max, 0)), min, max, plotBottom, plotHeight);
		float barWidth = slot * 0.7f;
		for (int i = 0; i < n; i++) {
			double v = values.get(i);
			// Clamping keeps bars inside the plot when a fixed range cuts values, but the printed
			// value below stays the real one.
			float vy = valueY(Math.max(min, Math.min(max, v)), min, max, plotBottom, plotHeight);
			float bx = plotLeft + slot * i + (slot - barWidth) / 2;
			float bh = Math.abs(vy - zero);
			if (bh > 0) {
				cs.setNonStrokingColor(BAR);
				cs.addRect(bx, Math.min(vy, zero), barWidth, bh);
				cs.fill();
			}
			String vt = format(v);
			float vw = PDFTable.width(font, VALUE_SIZE, vt);
			// The value text is left out when it is wider than the slot.
			if (vw <= slot) {
				cs.setNonStrokingColor(Color.BLACK);
				// Positive values print above the bar's end and negative ones below it.
				float ty = v >= 0 ? Math.max(vy, zero) + 2 : Math.min(vy, zero) - VALUE_SIZE - 1;
				// Also skipped when the text would reach more than 6 points above the plot top,
				// into the title space.
				if (ty + VALUE_SIZE <= plotTop + 6) text(cs, font, VALUE_SIZE, bx + (barWidth - vw) / 2, ty, vt);
			}

			String name = names.get(i);
			if (name.isEmpty()) continue;
			float center = plotLeft + slot * i + slot / 2;
			cs.setNonStrokingColor(AXIS);
			if (upright) {
				// Reads bottom to top and ends just under the axis.
				float nw = PDFTable.width(font, LABEL_SIZE, name);
				cs.beginText();
				cs.setFont(font, LABEL_SIZE);
				// The start point lies nw below plotBottom - 3, so the rotated text ends there;
				// the shift of 0.35 times the font size to the right centres the glyph height on
				// the slot centre.
				cs.setTextMatrix(Matrix.getRotateInstance(Math.PI / 2, center + LABEL_SIZE * 0.35f, plotBottom - 3 - nw));
				cs.showText(name);
				cs.endText();
			} else {
				float nw = PDFTable.width(font, LABEL_SIZE, name);
				text(cs, font, LABEL_SIZE, center - nw / 2, plotBottom - LABEL_SIZE - 2, name);
			}
		}

		// Axes.
		cs.setStrokingColor(AXIS);
		cs.setLineWidth(0.8f);
		cs.moveTo(plotLeft, plotTop);
		cs.lineTo(plotLeft, plotBottom);
		// The horizontal axis follows the zero line rather than the plot bottom, so with negative
		// values it runs through the plot.
		cs.moveTo(plotLeft, zero);
		cs.lineTo(plotLeft + plotWidth, zero);
		cs.stroke();
	}

	private static float valueY(double v, double min, double max, float bottom, float height) {
		// Linear map from the value range to the plot: min gives bottom and max gives bottom +
		// height; both callers ensure max > min.
		return (float) (bottom + (v - min) / (max - min) * height);
	}

	/** A round step (1, 2, 2.5 or 5 times a power of ten) not smaller than raw. */
	private static double niceStep(double raw) {
		// Example: raw 3.4 gives p = 1 and f = 3.4, so the step is 5; raw 0.07 gives p = 0.01 and
		// f = 7, so the step is 0.1.
		double p = Math.pow(10, Math.floor(Math.log10(raw)));
		double f = raw / p;
		double nice = f <= 1 ? 1 : f <= 2 ? 2 : f <= 2.5 ? 2.5 : f <= 5 ? 5 : 10;
		return nice * p;
	}

	/** Removes float noise such as 0.30000000000000004 from a tick value. */
	private static double roundTick(double v) {
		// Rounds to three decimals, so finer tick values show rounded.
		return Math.round(v * 1000) / 1000.0;
	}
}
