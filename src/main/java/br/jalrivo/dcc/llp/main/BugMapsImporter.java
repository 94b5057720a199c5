package br.jalrivo.dcc.llp.main;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import br.jalrivo.dcc.llp.model.bug.Bug;
import br.jalrivo.dcc.llp.model.bug.linker.BugLinker;
import br.jalrivo.dcc.llp.model.bug.parser.BugTrackerParser;
import br.jalrivo.dcc.llp.model.source.RRunner;
import br.jalrivo.dcc.llp.model.source.git.GitManager;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * The start: mines a Git repository and a bug tracker's CSV, and runs the Granger tests
 * between the metrics of each class and its bugs. Runs in a folder that holds Moose.app.
 */
public class BugMapsImporter {
	// the run's temporary folder, in the working folder
	private static File bugMapsTempFolder = new File("bm-tmp").getAbsoluteFile();
	// the output folder, where granger_result.csv is copied
	private static File mooseDataPath;

	public static void main(String[] args) throws Exception {
		if (args.length != 5) {
			System.out.println("Usage: BugMapsImporter <repository folder> <start yyyy-MM-dd> <end yyyy-MM-dd> <bugs csv> <output folder>");
			return;
		}
		mooseDataPath = new File(args[4]);
		mooseDataPath.mkdirs();

		GitManager gitManager = new GitManager(args[0], args[1], args[2]);
		gitManager.downloadCode(new File(bugMapsTempFolder, "src"));
		Set<Bug> bugs = new BugLinker(gitManager, new BugTrackerParser(args[3])).getLinkedBugs();
		gitManager.generateGrangerData();
		writeBugsTimeSeries(bugs, gitManager.getIntervalDates());
		new RRunner(bugMapsTempFolder).runScript();
	}

	/**
	 * Writes metrics/bugs_ts.csv: a row per row of classes.csv, in its order, with -1 where the class
	 * is absent, else the number of the class's bugs opened on or before that bi-week's date.
	 */
	private static void writeBugsTimeSeries(Set<Bug> bugs, List<Date> dates) throws IOException {
		File metricsFolder = new File(bugMapsTempFolder, "metrics");
		CSVReader reader = new CSVReader(new FileReader(new File(metricsFolder, "classes.csv")));
		List<String[]> classes = reader.readAll();
		reader.close();

		CSVWriter writer = new CSVWriter(new FileWriter(new File(metricsFolder, "bugs_ts.csv")));
		for (String[] classLine : classes) {
			String[] bugsLine = classLine.clone();
			for (int i = 1; i < classLine.length; i++) {
				if (!classLine[i].equals("-1")) {
					int count = 0;
					for (Bug bug : bugs) {
						if (!bug.getOpenedDate().after(dates.get(i - 1)) && hasClass(bug, classLine[0])) {
							count++;
						}
					}
					bugsLine[i] = String.valueOf(count);
				}
			}
			writer.writeNext(bugsLine);
		}
		writer.close();
	}

	// A bug's classes come from file paths (src::main::java::a::b::C), metric classes are a::b::C
	private static boolean hasClass(Bug bug, String classe) {
		for (String bugClass : bug.getClasses()) {
			if (bugClass.equals(classe) || bugClass.endsWith("::" + classe)) {
				return true;
			}
		}
		return false;
	}

	public static File getBugMapsTempFolder() {
		return bugMapsTempFolder;
	}

	public static File getMooseDataPath() {
		return mooseDataPath;
	}
}
