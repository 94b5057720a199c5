package br.jalrivo.dcc.llp.model.bug.parser;

import au.com.bytecode.opencsv.CSVReader;

import br.jalrivo.dcc.llp.model.bug.Bug;
import br.jalrivo.dcc.llp.util.Util;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class represents the parser for bugs read from a CSV file.
 */

public class BugTrackerParser {

	protected String filename;
	
	public BugTrackerParser(String filename) {
		this.filename = filename;	
	}
	
	public List<Bug> getBugs() throws Exception {
		List<Bug> bugs = new ArrayList<Bug>();
		CSVReader reader = new CSVReader(new FileReader(filename));
		List<String[]> csv_content = reader.readAll();
		reader.close();
		int i=0;
		for (String[] csv_line : csv_content) {
			// The first line is the header
			if(i!=0){
				Date openedDate = Util.getDateFromString(csv_line[1], "yyyy-MM-dd");
				bugs.add(new Bug(openedDate, csv_line[0]));
			}
			i++;
		}
		return bugs;
	}
}
