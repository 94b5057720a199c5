/*
 * Mines a small Git repository in three ways: through a folder inside it, linking the bugs that
 * its commits name within a date range; through a file URL, generating the bi-weekly metric files;
 * and through a folder outside any repository, which must fail.
 */
package br.jalrivo.dcc.llp.model.bug.linker;

import static br.jalrivo.dcc.llp.GitRepositoryMaker.commit;
import static br.jalrivo.dcc.llp.util.Util.getDateFromString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.jalrivo.dcc.llp.model.bug.Bug;
import br.jalrivo.dcc.llp.model.bug.parser.BugTrackerParser;
import br.jalrivo.dcc.llp.model.source.git.GitManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

import org.eclipse.jgit.api.Git;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BugLinkerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void linksTheBugsNamedByCommitsInRange() throws Exception {
		File repo = tmp.newFolder("proj");
		Git git = Git.init().setDirectory(repo).call();
		String foo = "src/main/java/a/b/Foo.java";
		commit(git, foo, "class Foo {}", "Initial import", getDateFromString("2019-12-20", "yyyy-MM-dd"));
		commit(git, foo, "class Foo { int x; }", "Fix 12: null check", getDateFromString("2020-02-01", "yyyy-MM-dd"));
		commit(git, "notes.txt", "notes", "Notes for 12", getDateFromString("2020-02-15", "yyyy-MM-dd"));
		commit(git, "src/main/java/a/Bar.java", "class Bar {}", "More of #12 and BUG-99", getDateFromString("2020-03-01", "yyyy-MM-dd"));
		commit(git, foo, "class Foo { int y; }", "Fix 13", getDateFromString("2020-09-01", "yyyy-MM-dd"));
		File bugs = tmp.newFile("bugs.csv");
		Files.write(bugs.toPath(), "id,opened\n12,2020-01-05\n13,2020-01-06\n99,2020-01-07\n".getBytes());

		// a folder inside the repository: the whole repository is cloned
		GitManager gitManager = new GitManager(new File(repo, "src/main/java").getPath(), "2020-01-01", "2020-06-30");
		File bmTmp = new File(tmp.getRoot(), "bm-tmp");
		gitManager.downloadCode(new File(bmTmp, "src"));
		Set<Bug> linked = new BugLinker(gitManager, new BugTrackerParser(bugs.getPath())).getLinkedBugs();

		// Of the five commits, the first (2019-12-20) and the last (2020-09-01) fall outside
		// 2020-01-01 to 2020-06-30, which leaves three.
		assertEquals(3, gitManager.getCommits().size());
		// Only 12 is linked: 13 is named only by the out-of-range commit, and 99 appears only
		// inside BUG-99.
		assertEquals(1, linked.size());
		Bug bug = linked.iterator().next();
		assertEquals("12", bug.getId());
		// The fix date is that of the latest in-range commit that names 12, the one that adds Bar.
		assertEquals(getDateFromString("2020-03-01", "yyyy-MM-dd"), bug.getFixedDate());
		// The classes come from the Java files touched by the commits that name 12, as paths
		// joined by ::, in this order; notes.txt adds none.
		assertEquals(Arrays.asList("src::main::java::a::Bar", "src::main::java::a::b::Foo"), bug.getClasses());
		// the most recent commit in range checked out, then copied to bm-tmp/src
		assertEquals("class Foo { int x; }", new String(Files.readAllBytes(new File(bmTmp, "src/" + foo).toPath())));
		assertEquals("class Foo { int x; }", new String(Files.readAllBytes(new File(bmTmp, "repo/" + foo).toPath())));
		assertTrue(new File(bmTmp, "repo/src/main/java/a/Bar.java").exists());

		// a URL; the range ends after the last commit: the bi-weeks from 2020-09-09 on have no csv
		gitManager = new GitManager("file://" + repo.getAbsolutePath(), "2020-01-01", "2020-12-31");
		gitManager.downloadCode(new File(bmTmp, "src"));
		gitManager.generateGrangerData();
		// Eighteen dates, from 2020-01-01 through 2020-08-26 (index 17, 238 days on); each
		// classes.csv row holds the class name plus one field per date, 19 in all.
		assertEquals(18, gitManager.getIntervalDates().size());
		assertEquals(19, Files.readAllLines(new File(bmTmp, "metrics/classes.csv").toPath()).get(0).split(",").length);
		try {
			// The temporary root holds the repository folder but is not itself inside one.
			new GitManager(tmp.getRoot().getPath(), "2020-01-01", "2020-12-31").downloadCode(new File(bmTmp, "src"));
			fail();
		} catch (IllegalArgumentException e) {
			// not in a git repository
		}
	}
}
