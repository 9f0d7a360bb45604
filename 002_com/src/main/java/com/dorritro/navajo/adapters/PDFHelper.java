/*
 * Static helpers that append drawing operators to a caller-owned PDFBox page content stream: a
 * grid of text cells, a scaled image, a line, a box outline, text that can be right-aligned, and a
 * label and value on a filled strip. Each call adds to the stream and leaves it open, so the
 * caller closes it before saving. Fill colour set by the text helpers stays in the graphics state,
 * so later fills and text use it until it is changed again.
 */
package com.dorritro.navajo.adapters;

import com.dexels.navajo.document.types.Binary;

import java.awt.Color;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class PDFHelper {

	private static final int MAX_WIDTH = 150;

	
	/**
	 * Draws only the cell text, with no grid lines. Columns split the crop box width minus both
	 * margins evenly, and rows step down 20 points. Example: a 612-point-wide page with margin 100
	 * and two columns gives colWidth 206, so text starts at x 105 and 311. Needs at least one row,
	 * because the column count is read from content[0].
	 */
	public static void drawTable(PDPage page, PDPageContentStream contentStream,
            float y, float margin,
            TableCell[][] content) throws IOException {
		// calculate the dimensions
		
        final int rows = content.length;
        final int cols = content[0].length;
        final float rowHeight = 20f;
        final float tableWidth = page.getCropBox().getWidth() - margin - margin;
        final float colWidth = tableWidth / (float) cols;
        final float cellMargin = 5f;
        
        float nexty = y ;
        for (int i = 0; i <= rows; i++) {
            nexty -= rowHeight;
        }
 
        float nextx = margin;
        for (int i = 0; i <= cols; i++) {
            nextx += colWidth;
        }
 
        float textx = margin + cellMargin;
        // The first baseline sits 15 points under y, so y 700 puts row one at 685 and row two at
        // 665.
        float texty = y - 15;
        for (int i = 0; i < content.length; i++) {
            for (int j = 0; j < content[i].length; j++) {
            	System.err.println("TableCell["+i+"]["+j+"].font = "+content[i][j].font);
            	
            	if(j==0 && i > 0) {
            		contentStream.setFont(content[i][j].font, 12);
            	} else {
                    contentStream.setFont(content[i][j].font, 12);
            	}
                
                String text = content[i][j].text;
                contentStream.beginText();
                // Each cell gets its own text object, and each new text object starts from the
                // origin, so textx and texty act as absolute page positions rather than offsets
                // from the previous cell.
                contentStream.moveTextPositionByAmount(textx,texty);
                System.err.println("Drawing text: "+text);
                contentStream.showText(text);
                contentStream.endText();
                textx += colWidth;
            }
            texty -= rowHeight;
            // Back to the first column for the next row.
            textx = margin + cellMargin;
        }
    }
	
	/**
	 * The image format is detected from the bytes. Only images wider than maxWidth are shrunk,
	 * keeping the aspect ratio; narrower ones are drawn one point per pixel. Example: 600x300 with
	 * maxWidth 150 becomes 150x75, and the int cast truncates the height. x and y give the
	 * lower-left corner.
	 */
	public static void drawImage(PDDocument doc, PDPageContentStream contentStream, Binary b, float x, float y, int maxWidth) throws Exception {
		PDImageXObject image = PDImageXObject.createFromByteArray(doc, b.getData(), null);
		
		System.err.println("Image dimensions: "+image.getHeight()+" x "+image.getWidth());
		
		int width = image.getWidth();
		int height = image.getHeight();
		

		if (image.getWidth() > maxWidth) {
			width = maxWidth;
			height = (int) ((maxWidth / (double) image.getWidth()) * image.getHeight());
		} 
		System.err.println("SCALED: "+width+" * "+height);
		contentStream.drawImage(image, x, y, width, height);
	}
	
	/**
	 * Strokes one straight segment with the stream's current stroking colour and line width.
	 */
	public static void drawLine(PDPageContentStream content,float xstart,float ystart,float xend, float yend) throws Exception {
		
			content.moveTo(xstart, ystart);
			content.lineTo(xend,yend);
		
		    content.stroke();
		    
		
	}

	/**
	 * Height comes before width. The path runs from the lower-left corner up, across, down and
	 * back to the start, so the outline is closed.
	 */
	public static void drawBox(PDPageContentStream content,float xstart,float ystart,float height, float width) throws Exception {
			content.moveTo(xstart, ystart);
			content.lineTo(xstart, ystart + height);
			content.lineTo(xstart + width,ystart+height);
			content.lineTo(xstart + width,ystart);
			content.lineTo(xstart,ystart);
		
		    content.stroke();
		    
		
	}

	
	/**
	 * With alignRight, xstart is the right edge. Glyph widths are in thousandths of the font size,
	 * so 2000 units at size 18 is 36 points and the text begins at xstart-36 (truncated to int).
	 */
	public static void drawText(PDPageContentStream content,float xstart,float ystart,Color color, PDType1Font font,float fontsize, String text,boolean alignRight) throws Exception {
		content.beginText();
		if(alignRight) {
			int text_width = (int)((double) font.getStringWidth(text)/1000.0*fontsize);
			System.err.println("text_width: "+text_width+", width: "+font.getStringWidth(text)+", fontsize: "+fontsize);
			content.newLineAtOffset(xstart-text_width,ystart);
			System.err.println(">> Drawing text: "+text+" @ "+(xstart-text_width)+","+ystart);
		
		} else {
			content.newLineAtOffset(xstart,ystart);
			System.err.println("Drawing text: "+text+" @ "+xstart+","+ystart);
		}
		content.setNonStrokingColor(color);
		content.setFont(font, fontsize);
		content.showText(text);
		content.endText();
	}
	
	/**
	 * Places the text's left end at xstart, ystart and leaves the given colour set as the fill
	 * colour.
	 */
	public static void drawText(PDPageContentStream content,float xstart,float ystart,Color color, PDType1Font font,float fontsize, String text) throws Exception {
		content.beginText();
		content.newLineAtOffset(xstart,ystart);
		content.setNonStrokingColor(color);
		content.setFont(font, fontsize);
		content.showText(text);
		content.endText();
	}
	
	/**
	 * Fills a fixed 280x15 strip that starts 5 points left of and below the baseline. The fill
	 * colour is then reset to black so the text shows on the strip, and black stays set
	 * afterwards. The value follows the bold header on the same line with no gap added.
	 */
	public static void drawTextWithRectangle(PDPageContentStream content,float xstart,float ystart,String headerText,String text, Color background) throws Exception {
		content.setNonStrokingColor(background);
		content.fillRect(xstart-5,ystart-5,280,15);
		content.setNonStrokingColor(0,0,0);
		content.beginText();
		content.newLineAtOffset(xstart,ystart);
		content.setFont(PDType1Font.HELVETICA_BOLD, 10);
		content.showText(headerText);
		content.setFont(PDType1Font.HELVETICA, 10);
		content.showText(text);
		content.endText();
	}
}
