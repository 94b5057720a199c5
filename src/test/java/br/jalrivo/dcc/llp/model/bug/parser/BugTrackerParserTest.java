/*
 * Parses a CSV of two bugs and expects the header row to be skipped, each id to be kept as
 * written, whether BUG-7 or 12, and the opened date to be read as yyyy-MM-dd, equal to what
 * Util.getDateFromString gives for the same text.
 */
package br.jalrivo.dcc.llp.model.bug.parser;

import static org.junit.Assert.assertEquals;

import br.jalrivo.dcc.llp.model.bug.Bug;
import br.jalrivo.dcc.llp.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BugTrackerParserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsTheBugsAfterTheHeader() throws Exception {
		File csv = tmp.newFile("bugs.csv");
		Files.write(csv.toPath(), "id,opened\nBUG-7,2020-02-03\n12,2021-11-30\n".getBytes());

		List<Bug> bugs = new BugTrackerParser(csv.getPath()).getBugs();

		assertEquals(2, bugs.size());
		assertEquals("BUG-7", bugs.get(0).getId());
		assertEquals(Util.getDateFromString("2020-02-03", "yyyy-MM-dd"), bugs.get(0).getOpenedDate());
		assertEquals("12", bugs.get(1).getId());
	}
}
