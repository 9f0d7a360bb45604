/*
 * Runs the host's table step into a temporary folder and checks that the PDF text holds the header
 * and row values.
 */
package com.dorritro.navajo.adapters;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorritro.navajo.example.HostExample;

import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PDFTesterTest {

	@Test
	void drawsTheTable(@TempDir Path dir) throws Exception {
		HostExample.table(dir);
		try (PDDocument doc = PDDocument.load(dir.resolve("table.pdf").toFile())) {
			// Runs of whitespace collapse to one space, so line and column breaks do not split the
			// compared words.
			String text = new PDFTextStripper().getText(doc).replaceAll("\\s+", " ");
			for (String s : new String[] {"Name", "Time", "HTC", "01:25", "Tab2", "05:30"}) {
				assertTrue(text.contains(s), s + " in " + text);
			}
		}
	}
}
