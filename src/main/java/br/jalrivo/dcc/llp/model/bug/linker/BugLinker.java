/*
 * Links tracker bugs to version-control commits. It loads all commits, then all bugs, and checks
 * every commit message against every bug id. Each match records the commit date as a candidate fix
 * date and the commit's Java files, turned into class names, on the bug. Bugs are shared objects,
 * so a bug cited by several commits gathers classes from all of them and keeps the latest date.
 */
package br.jalrivo.dcc.llp.model.bug.linker;

import br.jalrivo.dcc.llp.model.bug.Bug;
import br.jalrivo.dcc.llp.model.bug.parser.BugTrackerParser;
import br.jalrivo.dcc.llp.model.source.Commit;
import br.jalrivo.dcc.llp.model.source.VersionControlManager;
import br.jalrivo.dcc.llp.util.Util;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The class linking bugs from a bug tracker with files changed in commits of the version control repository.
 * Returns a set of bugs.
 */
public class BugLinker {
	private VersionControlManager version_control_manager;
	private BugTrackerParser bug_tracker_parser;

	public BugLinker(VersionControlManager vcparser, BugTrackerParser btparser) {
		version_control_manager = vcparser;
		bug_tracker_parser = btparser;
	}
	
	public Set<Bug> getLinkedBugs() throws Exception {
		List<Commit> commits = version_control_manager.getCommits();
		System.out.println("Number of Transactions = " + commits.size());
		List<Bug> bugs = bug_tracker_parser.getBugs();
		System.out.println("Number of Bugs = " + bugs.size());
		// A set, so the same Bug object matched by many commits is returned once.
		Set<Bug> linkedBugs = new HashSet<>();
		for (Commit commit : commits) {
			String msg = commit.getMsg();
			for (Bug bug : bugs) {
				String bugId = bug.getId();
				if (Util.hasID(msg, bugId)) {
					Date date = commit.getDate();
					// setFixedDate keeps only the latest date, so the order of commits does not
					// change the final fix date.
					bug.setFixedDate(date);
					for (String classe : commit.getFiles()) {
						if (classe.endsWith(".java")) {
							// Turn the file path into a class name
							classe = classe.replace("/", "::");
							classe = classe.replace(".java", "");
							bug.addClass(classe);
						}
					}
					// The per-file counts come from a map filled separately from the file list, so
					// a file may show up in one, the other, or both.
					for (Map.Entry<String, Integer> entry : commit.getFilesWithLineChanges().entrySet()) {
						String classe = entry.getKey();
						int numberOfChanges = entry.getValue();
						if (classe.endsWith(".java")) {
							classe = classe.replace("/", "::");
							classe = classe.replace(".java", "");
							bug.addClass(classe, numberOfChanges);
						}
					}
					// Only bugs that at least one commit message mentions end up in the result.
					linkedBugs.add(bug);
				}
			}
		}
		return linkedBugs;
	}
}
