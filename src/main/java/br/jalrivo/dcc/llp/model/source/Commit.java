/*
 * Holds one version-control commit: its message, its date, and the files it touched. The files are
 * kept both as a list and as a map from path to changed line count, and BugLinker reads both.
 */
package br.jalrivo.dcc.llp.model.source;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents a transaction from a version control repository.
 */

public class Commit {
	private String msg;
	private Date date;
	private List<String> files;
	/**
	 * Keyed by path, so adding the same file twice keeps only the last count.
	 */
	private Map<String, Integer> filesWithLineChanges;

	public Commit(String msg, Date date) {
		this.msg = msg;
		this.date = date;
		this.files = new ArrayList<String>();
		this.filesWithLineChanges = new HashMap<String, Integer>();
	}

	public String getMsg() {
		return msg;
	}

	public Date getDate() {
		return date;
	}

	public List<String> getFiles() {
		return files;
	}

	public boolean addFile(String file) {
		// Returns the list's add result, which is always true for an ArrayList.
		return files.add(file);
	}

	public void addFile(String file, int changedLines) {
		this.filesWithLineChanges.put(file, changedLines);
	}

	public Map<String, Integer> getFilesWithLineChanges() {
		return filesWithLineChanges;

	}
}
