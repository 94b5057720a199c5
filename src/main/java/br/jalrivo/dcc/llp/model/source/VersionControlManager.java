package br.jalrivo.dcc.llp.model.source;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Interval;

/**
 * This class represents a version control repository, mined in a time interval.
 * Dates are given as yyyy-MM-dd.
 */
public abstract class VersionControlManager {
	protected String repository_url;
	protected File src_path;
	protected Interval time_interval;
	// the name of the MSE file: the repository folder's name
	protected String system_name;

	protected File grangerSrcPath;
	protected File grangerMsePath;
	protected File grangerCsvPath;
	protected File grangerMetricsPath;
	// the bi-week dates of the time interval
	protected List<Date> intervalDates;

	public VersionControlManager(String repository_url, String start_date_str, String end_date_str) {
		this.repository_url = repository_url;
		this.time_interval = new Interval(new DateTime(start_date_str), new DateTime(end_date_str));
		this.system_name = new File(repository_url).getName();
	}

	public abstract void downloadCode(File path) throws Exception;

	public abstract List<Commit> getCommits();

	public abstract void generateGrangerData();

	public List<Date> getIntervalDates() {
		return intervalDates;
	}

	/**
	 * Deletes the test classes from a source tree: the .java files named as Maven names tests
	 * (Test*, *Test, *Tests, *TestCase).
	 */
	protected void removeTestClasses(File folder) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				removeTestClasses(file);
			} else if (file.getName().matches("Test.*\\.java|.*(Test|Tests|TestCase)\\.java")) {
				file.delete();
			}
		}
	}
}
