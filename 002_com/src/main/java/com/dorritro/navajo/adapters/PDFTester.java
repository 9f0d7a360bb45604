/*
 * Manual run that lays out a three-row, two-column table of text cells on one new page at y 700
 * with margin 100, also runs QR generation, and saves the result as Test.pdf in the working
 * directory.
 */
package com.dorritro.navajo.adapters;

import com.dorritro.navajo.adapters.adapter.QRAdapter;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class PDFTester {

	public static void main(String[] args) throws Exception {
		
		PDDocument doc = new PDDocument();
		PDPage page = new PDPage();
		doc.addPage(page);
		
		PDPageContentStream contentStream = new PDPageContentStream(doc, page);
		
		final TableCell[][] content = {{new TableCell("Name",PDType1Font.COURIER ),new TableCell(" Time ",PDType1Font.TIMES_ITALIC )},
				{new TableCell("HTC",PDType1Font.COURIER ),new TableCell("01:25",PDType1Font.TIMES_ITALIC )},
				{new TableCell("Samsung Tab2",PDType1Font.COURIER ),new TableCell(" 05:30 ",PDType1Font.TIMES_ITALIC )}
		};
		PDFHelper.drawTable(page, contentStream, 700, 100, content);

		QRAdapter qr = new QRAdapter();
		qr.setText("Hello world");
		qr.getQrCode();
		
		// The content stream must be closed before saving, or its drawing is not written into the
		// page.
		contentStream.close();
		doc.save("Test.pdf");
		
		
	}
}
