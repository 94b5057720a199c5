package br.jalrivo.dcc.llp;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;

/**
 * Makes the small Git repositories that the tests mine: a file written and committed at a given date.
 */
public class GitRepositoryMaker {

	/**
	 * Writes content to path under the work tree, stages only that path and commits it, with
	 * author and committer both dated date.
	 */
	public static void commit(Git git, String path, String content, String msg, Date date) throws Exception {
		File file = new File(git.getRepository().getWorkTree(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes());
		git.add().addFilepattern(path).call();
		PersonIdent person = new PersonIdent("dev", "dev@example.org", date, TimeZone.getDefault());
		git.commit().setMessage(msg).setAuthor(person).setCommitter(person).call();
	}
}
