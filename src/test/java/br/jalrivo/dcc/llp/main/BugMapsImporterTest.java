/*
 * Runs BugMapsImporter.main over a Git repository built in a temporary folder, then checks
 * classes.csv and bugs_ts.csv in the run's temporary folder and granger_result.csv in the output
 * folder. The commits and bug dates are set so that each class gets one bug, in a known bi-week.
 */
package br.jalrivo.dcc.llp.main;

import static br.jalrivo.dcc.llp.GitRepositoryMaker.commit;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The whole run, from a working folder that holds Moose.app (the tests run in stubs/).
 */
public class BugMapsImporterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// a class with some attributes and methods, their numbers changing with the week
	private static String javaClass(String name, int week) {
		// Attributes number (week * 3) % 4 and methods (week * 7) % 5 + 1, so both metrics change
		// from week to week; week 3 gives one attribute and two methods.
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < (week * 3) % 4; i++) {
			body.append(" int a" + i + ";");
		}
		for (int i = 0; i <= (week * 7) % 5; i++) {
			body.append(" void m" + i + "() {}");
		}
		return "package a;\npublic class " + name + " {" + body + " }\n";
	}

	private static List<String[]> read(File csv) throws Exception {
		CSVReader reader = new CSVReader(new FileReader(csv));
		List<String[]> lines = reader.readAll();
		reader.close();
		return lines;
	}

	@Test
	public void runsTheGrangerTestsOfEachClass() throws Exception {
		File repo = tmp.newFolder("proj");
		Git git = Git.init().setDirectory(repo).call();
		// a commit a week at noon, from 2020-01-01 to 2021-05-05: Foo, then Foo and Bar in turn from week 20
		DateTime start = new DateTime("2020-01-01");
		for (int week = 0; week <= 70; week++) {
			Date noon = start.plusWeeks(week).plusHours(12).toDate();
			boolean bar = week >= 20 && week % 2 == 0;
			// Week 11 changes Foo and names BUG-1; week 30 is even, so it changes Bar and names
			// BUG-2; no commit names BUG-3.
			String msg = (week == 11) ? "Fix BUG-1 in Foo" : (week == 30) ? "Fix BUG-2" : "Change";
			commit(git, "src/main/java/a/" + (bar ? "Bar" : "Foo") + ".java", javaClass(bar ? "Bar" : "Foo", week), msg, noon);
		}
		// Dated the first day but committed last; only two class rows are expected, so it must not
		// show up in the metrics.
		commit(git, "src/test/java/a/FooTest.java", "package a;\nclass FooTest {}\n", "Test", start.plusHours(13).toDate());
		File bugs = tmp.newFile("bugs.csv");
		Files.write(bugs.toPath(), "id,opened\nBUG-1,2020-03-01\nBUG-2,2020-06-10\nBUG-3,2020-02-01\n".getBytes());
		File out = new File(tmp.getRoot(), "out");

		BugMapsImporter.main(new String[] { repo.getPath(), "2020-01-01", "2021-04-30", bugs.getPath(), out.getPath() });

		// 35 bi-weeks, from 2020-01-01 to 2021-04-21; Bar from the 11th on, the test class removed
		File metrics = new File(BugMapsImporter.getBugMapsTempFolder(), "metrics");
		List<String[]> classes = read(new File(metrics, "classes.csv"));
		List<String[]> bugsTs = read(new File(metrics, "bugs_ts.csv"));
		assertEquals(2, classes.size());
		assertEquals(2, bugsTs.size());
		for (int row = 0; row < 2; row++) {
			String[] expected = new String[36];
			boolean foo = classes.get(row)[0].equals("a::Foo");
			assertTrue(foo || classes.get(row)[0].equals("a::Bar"));
			expected[0] = classes.get(row)[0];
			for (int biweek = 0; biweek < 35; biweek++) {
				// Bi-week k is 2020-01-01 plus 14k days: BUG-1, opened 2020-03-01, falls after
				// index 4 (2020-02-26) and on or before index 5 (2020-03-11); BUG-2, opened
				// 2020-06-10, falls between index 11 (2020-06-03) and index 12 (2020-06-17).
				String count = (biweek >= (foo ? 5 : 12)) ? "1" : "0";
				expected[biweek + 1] = (!foo && biweek < 10) ? "-1" : count;
				// classes.csv is expected to hold 0 wherever a class is present; bugs_ts.csv keeps
				// each -1 and replaces the other cells with counts.
				assertEquals(foo || biweek >= 10 ? "0" : "-1", classes.get(row)[biweek + 1]);
			}
			assertArrayEquals(expected, bugsTs.get(row));
		}

		List<String[]> granger = read(new File(out, "granger_result.csv"));
		// A header row plus a row per class, each with twelve columns, the last headed by the
		// number-of-methods metric; the class rows must follow classes.csv's order.
		assertEquals(3, granger.size());
		assertEquals(12, granger.get(0).length);
		assertEquals("NOM-Number of methods", granger.get(0)[11]);
		List<String> grangerClasses = new ArrayList<String>();
		for (String[] line : granger.subList(1, 3)) {
			assertEquals(12, line.length);
			grangerClasses.add(line[0]);
		}
		assertEquals(List.of(classes.get(0)[0], classes.get(1)[0]), grangerClasses);
	}
}
