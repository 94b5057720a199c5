/*
 * Holds one tracker bug: its id, its opening date, the latest fix date among the commits linked to
 * it, and the classes those commits changed. The classes are kept both as a plain list and as a
 * map from class name to changed line count. BugTrackerParser sets only the id and opening date.
 * BugLinker fills in the fix date and the classes afterwards.
 */
package br.jalrivo.dcc.llp.model.bug;

import br.jalrivo.dcc.llp.util.HashCodeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents a Bug generated from a Bug Tracker Parser.
 * @see br.jalrivo.dcc.llp.model.bug.parser.BugTrackerParser
 */

public class Bug {
	private Date openedDate;
	private Date fixedDate;
	private String id;
	/**
	 * Duplicates are possible, since addClass appends without checking whether the name is already
	 * there.
	 */
	private List<String> classes;
	/**
	 * Keyed by class name, so a later count for the same class replaces the earlier one rather
	 * than adding to it.
	 */
	private Map<String, Integer> classesWithLineChanges;

	public Bug(Date openedDate, String id) {
		this.openedDate = openedDate;
		this.id = id;
		this.classes = new ArrayList<String>();
		this.classesWithLineChanges = new HashMap<String, Integer>();
	}

	public Bug(Date openedDate, Date fixedDate, String id) {
		this.openedDate = openedDate;
		this.id = id;
		this.fixedDate = fixedDate;
		this.classes = new ArrayList<String>();
		this.classesWithLineChanges = new HashMap<String, Integer>();
	}
	
	@Override
	public int hashCode() {
		// Only the id feeds the hash, combined with the seed 23, so bugs with equal ids hash alike
		// whatever their dates or classes.
		int result = 23;
		result = HashCodeUtils.hash(result, this.id);
		return result;
	}

	// GETTERS & SETTERS

	public Date getOpenedDate() {
		return this.openedDate;
	}

	public void setOpenedDate(Date date) {
		this.openedDate = date;
	}

	public Date getFixedDate() {
		return this.fixedDate;
	}

	/**
	 * Keeps the latest of the fix dates seen so far.
	 */
	public void setFixedDate(Date date) {
		// If the stored fix is day 5, passing day 3 leaves it and passing day 7 replaces it; while
		// the field is still null, the first date is always stored.
		if ((this.fixedDate == null) || this.fixedDate.compareTo(date) < 0) {
			this.fixedDate = date;
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<String> getClasses() {
		return classes;
	}

	public void setClasses(List<String> classes) {
		// Stores the given list itself, so later addClass calls append to that caller's list.
		this.classes = classes;
	}
	
	public void addClass(String classe) {
		classes.add(classe);
	}
	
	public void addClass(String classe, int changedLines) {
		this.classesWithLineChanges.put(classe, changedLines);
	}
	
	public Map<String, Integer> getClassesWithLineChanges() {
		return classesWithLineChanges;
	}
}
