/*
 * Checks out a Subversion repository of one file with SVNEventHandler attached to the update
 * client, and expects the path of the checked-out file in what is printed to standard output.
 */
package br.jalrivo.dcc.llp.model.source.svn;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;

public class SVNEventHandlerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void printsEachFileOfACheckout() throws Exception {
		// Registers SVNKit's file-system repository access, so that the local repository's file
		// URL can be opened.
		FSRepositoryFactory.setup();
		SVNURL url = SVNRepositoryFactory.createLocalRepository(tmp.newFolder("repo"), true, false);
		File project = tmp.newFolder("project");
		Files.write(new File(project, "Foo.java").toPath(), "class Foo {}".getBytes());
		SVNClientManager client = SVNClientManager.newInstance();
		// Imports the project folder as the repository's first revision, so the checkout has
		// Foo.java to report.
		client.getCommitClient().doImport(project, url, "import", null, true, false, SVNDepth.INFINITY);

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is swapped for a buffer during the checkout and put back in finally, so
		// a failing checkout still leaves it restored for later tests.
		System.setOut(new PrintStream(printed));
		File checkout = new File(tmp.getRoot(), "checkout");
		try {
			SVNUpdateClient update = client.getUpdateClient();
			update.setEventHandler(new SVNEventHandler());
			update.doCheckout(url, checkout, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains(new File(checkout, "Foo.java").getPath()));
	}
}
