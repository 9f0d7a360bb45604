/*
 * Tests template filling twice: once as a full run through HostExample that writes
 * confirmation.txt into a temporary directory, and once directly on TemplateMap, with a Navajo
 * document supplying the values for conditional blocks and [/Path] markers.
 */
package com.dorritro.navajo.adapters.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dexels.navajo.document.Navajo;
import com.dorritro.navajo.example.HostExample;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplateMapTest {

	@TempDir
	Path dir;

	@Test
	void keepsBlocksWhoseConditionHoldsAndFillsMarkers() throws Exception {
		HostExample.template(dir);
		assertEquals("Dear Jan Jansen,\nYour payment of EUR 47.00 is received.\nYour booking code is [AB12CD3].\n",
				Files.readString(dir.resolve("confirmation.txt")));
		TemplateAdapter adapter = new TemplateAdapter();
		adapter.setSomeValue("kept");
		assertEquals("kept", adapter.getSomeValue());
	}

	@Test
	void bracketsInValuesAndMissingPropertiesCannotFormMarkers() throws Exception {
		Path file = Files.writeString(dir.resolve("t.txt"),
				"<block condition=\"[/Count] < 3\">few </block><block condition=\"[/Count] == 3\">three </block>"
						+ "[/Name]|[/Missing]|\\[/Name\\]");
		Navajo in = new Navajo();
		in.addProperty("/Name", "[/Name]");
		in.addProperty("/Count", "3");
		TemplateMap map = new TemplateMap();
		map.load(() -> in);
		map.setTemplate(file.toString());
		// Only the Count == 3 block is kept. The Name value "[/Name]" comes out with its brackets
		// turned into spaces, the missing property gives an empty string, and the escaped brackets
		// appear literally.
		assertEquals("three  /Name ||[/Name]", map.getContent());
	}
}
