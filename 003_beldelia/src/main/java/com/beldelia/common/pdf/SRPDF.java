/*
 * Lays out a PDF report with PDFBox on landscape A4 pages by moving a cursor y down from the top
 * and writing text, headings, wrapped paragraphs, images, tables and charts at it. Each writer
 * first calls addY with the room it needs, and a block that would pass the bottom starts a new
 * page and content stream. loadFonts and then newPage or createPage must run before drawing, since
 * cs starts null. close then save finish the file.
 */
package com.beldelia.common.pdf;

import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class SRPDF {
	PDDocument                   document;
	/* Config */
	public float h = 100, w = 100, marginX = 10, marginY = 10, y=0;
	PDPage page;
	PDPageContentStream cs;
	private PDFont font, fontNormal, fontBold;
	private String fontFolder;
	private float fsP = 10.0f;
	
	public SRPDF(String resourceFolder){
		this.fontFolder = resourceFolder;
		document = new PDDocument();
	}
	
	public CallResult loadFonts(){
		try {
			fontNormal = PDType0Font.load(document, new File(fontFolder + "/DejaVuSans.ttf"));
			fontBold = PDType0Font.load(document, new File(fontFolder + "/DejaVuSans-Bold.ttf"));
			font = fontNormal;	
		} catch (Exception e) {
			e.printStackTrace();
			return CallResult.error(e.getMessage());
		}
		return CallResult.success();
	}
	
	public PDFont getFont(){
		return fontNormal;
	}
	
	public PDFont getFontBold(){
		return fontBold;
	}
	
	/** 
	 * Block of text height must be provide as required. If not enough space on page, it automatically creates a new one .
	 */
	public boolean addY(float up, float down){
		boolean ok = true;
		// Tests the whole block plus the bottom margin against the page height. For example, y
		// 500, up 0, down 15 and marginY 10 gives 525, which fits the landscape page height of
		// about 595. On overflow y goes to the top margin without adding up, and the method
		// returns false.
		float newY = y+up+down+marginY;
		if(newY>h){
			y = marginY;
			createPage();
			ok = false;
		}
		else y += up;
		return ok;
	}
	
	public void newPage(){
		y = marginY;
		createPage();
	}
	
	/**
	 * Adds a landscape A4 page and opens a new content stream for it, closing the previous one
	 */
	
	public void createPage(){
		try {
			page = new PDPage(new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth()));
			document.addPage(page);
			// The previous page's stream is closed once the new page exists. The last stream is
			// closed by close.
			if(cs!=null)cs.close();
			cs = new PDPageContentStream(document, page);
			h = page.getBBox().getHeight();
			w = page.getBBox().getWidth();
		} catch (Exception e) {
			SRFileLogger.logDaily("pdf", "ERROR " + e.getMessage());
		}
	}
	
	/**
	 * calculates width of text based on font size
	 * @param text text
	 * @param fontSize font size
	 * @return width of text
	 * @throws Exception exception if the width cannot be calculated
	 */
	public float tw(String text, float fontSize) throws Exception{
		// Glyph widths are in thousandths of the font size, so a raw width of 5000 at size 10 is
		// 50 points. It measures with the current font, which is bold while a heading is drawn.
		return font.getStringWidth(text) / 1000 * fontSize;
	}
	
	public float twb(String text, float fontSize) throws Exception{
		return fontBold.getStringWidth(text) / 1000 * fontSize;
	}
	
	public void text(String text){
		try {
			addText(text, fsP, false);
		} catch (Exception e) {
			SRFileLogger.logDaily("pdf", "ERROR " + e.getMessage());
		}
	}
	
	public void h3(String text){
		font = fontBold;
		// Reserves the gap above plus the line height, so a heading that doesn't fit starts a new
		// page. The font goes back to normal afterwards.
		addY(10, fsP + 6);
		addText(text, fsP, false);
		font = fontNormal;
	}
	
	public void h2(String text){
		h2(text, false);
	}
	
	public void h2(String text, boolean center){
		font = fontBold;
		addY(10, 14 + 4);
		addText(text, 14, center);
		font = fontNormal;
	}
	
	public void h1(String text, boolean center){
		font = fontBold;
		addY(10, 16 + 4);
		addText(text, 16, center);
		font = fontNormal;
	}
	
	public void addText(String text, float fontSize, boolean center){
		try {
			// Only checks for room here. y moves down after drawing.
			addY(0,fontSize + 5);
			float fx = marginX;
			if(center){
				float width = font.getStringWidth(text) / 1000 * fontSize;
				// Centers with the current font, so w 842 and text 100 wide gives x 371.
				fx = (w-width)/2;
			}
			cs.beginText();
			// The baseline sits fontSize + 2 below the cursor, converted to PDF's bottom-up
			// coordinates.
			cs.newLineAtOffset(fx, h - y - (fontSize+2));
			cs.setFont(font, fontSize);
			cs.showText(text);
			cs.endText();


			addY(fontSize + 5,0);
		} catch (Exception e) {
			SRFileLogger.logDaily("pdf", "ERROR " + e.getMessage());
			// Ends a text block left open if the failure came between beginText and endText.
			endText();
		}
	}

	private void endText(){
		try {
			cs.endText();
		} catch (Exception e) {
			SRFileLogger.logDaily("pdf", "ERROR " + e.getMessage());
		}
	}
	
	public void paragraph(String text){
		float fontSize = fsP;

		try {
			addY(0, fontSize + 5);
			float margin = marginX;
			float width = w - 2 * margin;
			List<String> lines = parseLines(text, width);
			for(String line: lines){
				cs.beginText();
				// a line may start on a new page whose content stream has no font yet
				cs.setFont(font, fontSize);
				cs.newLineAtOffset(margin, h - y - (fontSize+2));
				cs.showText(line);
				cs.endText();
				// Each line advances by its height and also needs room for one more line, so a
				// long paragraph moves to a new page one line early.
				addY(fontSize + 5, fontSize + 5);
			}
		} catch (Exception e) {
			SRFileLogger.logDaily("pdf", "ERROR " + e.getMessage());
			endText();
		}
	}

	private List<String> parseLines(String text, float width)throws IOException{
		List<String> lines = new ArrayList();
		int lastSpace = -1;
		while(text.length()>0){
			// Grows the line one word at a time, and lastSpace marks the end of the last prefix
			// that fit. A too-wide prefix cuts the line there. A single word wider than the width
			// becomes a line of its own.
			int spaceIndex = text.indexOf(' ', lastSpace+1);
			if(spaceIndex < 0)spaceIndex = text.length();
			String subString = text.substring(0,spaceIndex);
			float size = fsP * font.getStringWidth(subString)/1000;
			if(size>width){
				if(lastSpace<0){
					lastSpace = spaceIndex;
				}
				subString = text.substring(0,lastSpace);
				lines.add(subString);
				text = text.substring(lastSpace).trim();
				lastSpace = -1;
			}
			else if(spaceIndex == text.length()){
				lines.add(text);
				text="";
			}
			else{
				lastSpace = spaceIndex;
			}
		}
		return lines;
	}

	public SRPDF drawTable(PDFTable table){
		try {
			if(table == null){
				text("Table is empty"); return this;
			}
			table.draw(this);
		} catch (Exception e) {
			e.printStackTrace();
			SRFileLogger.logDaily("pdf", "ERROR " + Utils.exception(e));
			Debugger.error("ERR" + Utils.exception(e));
			endText();
			text(e.getMessage());
		}
		font = fontNormal;
		return this;
	}
	
	public SRPDF drawChart(PDFChart chart){
		if(chart==null)return this;
		// Reserves the chart height plus 30, draws at the current y, then advances by the same
		// amount.
		addY(0,chart.height()+30);
		try {
			chart.draw(this, y, h);
		} 
		catch (Exception e) {
			SRFileLogger.logDaily("pdf", "ERROR " + e.getMessage());
			endText();
		}
		addY(chart.height()+30, 0);
		return this;
	}
	
	public void addImage(String image, float width, float height)throws Exception{
		addY(0, height);
		PDImageXObject img = PDImageXObject.createFromFile(image, document);
		// PDF places images by their lower-left corner, hence h - y - height.
		cs.drawImage(img, (w-width)/2, h-y-height, width, height);
		addY(height,0);
	}
	
	public void createInfo(String title){
		PDDocumentInformation info = document.getDocumentInformation();
		info.setAuthor("ExampleMonitor");
		info.setTitle(title);
		info.setCreator("ExampleMonitor");
		info.setSubject(title);
		Calendar cal = Calendar.getInstance();
		info.setCreationDate(cal);
		info.setModificationDate(cal);
	}
	
	public void close(){
		try {
			// Needed before save so the last page's stream is written.
			cs.close();
		} catch (Exception e) {
			SRFileLogger.logDaily("pdf", "ERROR " + e.getMessage());
		}
	}
	
	public void save(String path){
		try {
			document.save(path);
			document.close();
		} catch (Exception e) {
			SRFileLogger.logDaily("pdf", "ERROR " + e.getMessage());
		}
	}
}
