/*
 * Clones a git repository, given as a URL or as a local folder resolved up to its .git root, then
 * records each commit inside the configured interval with the paths it changed and checks out the
 * newest of them. generateGrangerData then picks one commit per biweekly date, re-clones the local
 * copy at that commit, and turns it into an MSE model and a Moose CSV named by the date. Those
 * CSVs are pivoted into one CSV per metric (class by date) plus a classes.csv presence matrix.
 * downloadCode must run first, because it sets git, tempFolder and repoFolder, which every later
 * step reads.
 */
package br.jalrivo.dcc.llp.model.source.git;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import br.jalrivo.dcc.llp.model.source.Commit;
import br.jalrivo.dcc.llp.model.source.MSEGenerator;
import br.jalrivo.dcc.llp.model.source.MooseRunner;
import br.jalrivo.dcc.llp.model.source.VersionControlManager;
import br.jalrivo.dcc.llp.util.Util;
import br.jalrivo.dcc.llp.util.FileUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.CheckoutConflictException;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRefNameException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.api.errors.RefAlreadyExistsException;
import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.errors.CorruptObjectException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

public class GitManager extends VersionControlManager {

	private Git git;
	private List<Commit> commits;
	private File tempFolder;
	private File repoFolder;

	/**
	 * One entry per biweek date that has a Moose CSV, in intervalDates order; each entry holds the
	 * ';'-separated rows, with the header in row 0. generateMetricsFromCsvs fills it and
	 * createClassesCsv reads it, so that order of calls matters.
	 */
	List<List<String[]>> csvsBissemanas = new ArrayList<List<String[]>>();

	public GitManager(String repository_url, String start_date_str,
			String end_date_str) {
		super(repository_url, start_date_str, end_date_str);
		commits = new ArrayList<Commit>();
	}

	@Override
	public void downloadCode(File path) throws Exception {
		this.src_path = path;
		tempFolder = src_path.getParentFile();
		repoFolder = new File(tempFolder, "repo");
		System.out.println("Removing bm-tmp folder ...");
		// tempFolder is the parent of path, so this also removes path and any earlier clone before
		// cloning again.
		FileUtils.deleteRecursive(tempFolder);

		CloneCommand clone_command = new CloneCommand();
		clone_command.setDirectory(repoFolder);
		// findGitRootFolder runs after src_path is set because, for a local folder, it appends the
		// subfolder's relative path to src_path.
		clone_command.setURI(findGitRootFolder());

		// do the cloning of the repository
		System.out.println("Downloading code...");
		git = clone_command.call();

		// fetch the commits in range
		setCommits();

		// copy the repository folder to the specified src_path
		FileUtils.copy(repoFolder, path);

	}

	// getCommits() method retrieves the commits previously fetched by
	// setCommits method
	@Override
	public List<Commit> getCommits() {
		return commits;
	}

	@Override
	public void generateGrangerData() {
		System.out.println("\n\nGenerating granger data");

		prepareFoldersForGranger();

		// The LinkedHashMap keeps intervalDates order, and each CSV is named by its key date,
		// which generateMetricsFromCsvs later looks up.
		Map<Date, RevCommit> commitsToCheckout = getCommitsToCheckout();

		// Para cada commit: CheckOut, MSE, Moose
		for (Map.Entry<Date, RevCommit> entry : commitsToCheckout.entrySet()) {
			RevCommit commit = entry.getValue();
			Date date = entry.getKey();

			// Each iteration re-clones repoFolder into grangerSrcPath, so no files are carried
			// over from the previous commit.
			this.downloadCodeForCommit(commit, grangerSrcPath);

			removeTestClasses(grangerSrcPath);

			File mseFile = new File(grangerMsePath, system_name + ".mse");
			MSEGenerator generator = new MSEGenerator(
					grangerSrcPath.getAbsolutePath(),
					grangerMsePath.getAbsolutePath(), null, mseFile.getName());
			// An IOException here is only printed, and Moose still runs on whatever MSE file
			// exists.
			try {
				generator.generateMSE();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// "Moose.app" is resolved against the process working directory.
			MooseRunner moose = new MooseRunner(new File("Moose.app"));
			// Salva o csv no formato yyyy-MM-dd.csv
			String csvName = Util.getStringFromDate(date, "yyyy-MM-dd")
					+ ".csv";
			// input: x.mse, output csv csvName
			moose.runMoose(mseFile, new File(grangerCsvPath, csvName));

			// Remove o MSE
			mseFile.delete();
		}

		// gera as métricas
		generateMetricsFromCsvs();

		// cria o classes.csv (matrix-previous-file)
		createClassesCsv();
	}

	/**
	 * Writes one row per class: the class name, then "0" for each biweek whose CSV lists it and
	 * "-1" otherwise. With two biweeks and class A only in the second, the row is A,-1,0. No
	 * header row is written, and row order follows HashMap iteration.
	 */
	private void createClassesCsv() {
		System.out.println("GitManager.createClassesCsv()");
		Map<String, List<String>> allClasses = new HashMap<>();

		// Gera um HashMap com todas as classes de csvsBissemanas, inicializadas
		// com -1
		for (List<String[]> csv : csvsBissemanas) {
			// subList(1, ...) skips each CSV's header row; the class name is the text before the
			// first comma in column 0.
			for (String[] linhaCsv : csv.subList(1, csv.size())) {
				String className = new StringTokenizer(linhaCsv[0], ",")
						.nextToken();
				if (!allClasses.containsKey(className)) {
					List<String> temp = new ArrayList<String>();
					for (int i = 0; i < csvsBissemanas.size(); i++)
						temp.add("-1");
					allClasses.put(className, temp);
				}
			}
		}

		int index = 0;
		for (List<String[]> csv : csvsBissemanas) {
			for (String[] linhaCsv : csv.subList(1, csv.size())) {
				String className = new StringTokenizer(linhaCsv[0], ",")
						.nextToken();
				// index is the position of csv in csvsBissemanas, so the column matches the
				// biweek.
				allClasses.get(className).set(index, "0");
			}
			index++;
		}

		List<String[]> dataToWrite = new ArrayList<>();
		for (Map.Entry<String, List<String>> entry : allClasses.entrySet()) {
			List<String> csvLine = new ArrayList<String>();
			csvLine.add(entry.getKey());
			csvLine.addAll(entry.getValue());
			dataToWrite.add(csvLine.toArray(new String[csvLine.size()]));
		}

		try {
			System.out.println("Escrevendo classes.csv ("
					+ grangerMetricsPath.getAbsolutePath() + "/classes.csv)");
			CSVWriter writer = new CSVWriter(new FileWriter(new File(
					grangerMetricsPath, "classes.csv")));
			writer.writeAll(dataToWrite);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Depends on intervalDates from getCommitsToCheckout and on the CSVs written by the Moose
	 * loop.
	 */
	private void generateMetricsFromCsvs() {
		// uma bissemana sem commit depois dela não tem csv: sua data sai, e as colunas seguem intervalDates
		intervalDates.removeIf(date -> !new File(grangerCsvPath, Util.getStringFromDate(date, "yyyy-MM-dd") + ".csv").exists());
		try {
			// Lista ordenada dos csvs
			for (Date date : intervalDates) {
				File csvFile = new File(grangerCsvPath,
						Util.getStringFromDate(date, "yyyy-MM-dd") + ".csv");
				// Moose CSVs are read with ';' as the separator.
				CSVReader reader = new CSVReader(new FileReader(csvFile), ';');
				List<String[]> csv = reader.readAll();
				reader.close();

				csvsBissemanas.add(csv);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Gera um HashMap com todas as classes de csvsBissemanas, inicializadas
		// com -1
		HashMap<String, List<String>> classesHashMap = new HashMap<String, List<String>>();
		for (List<String[]> csv : csvsBissemanas) {
			for (String[] linhaCsv : csv.subList(1, csv.size())) {
				String className = new StringTokenizer(linhaCsv[0], ",")
						.nextToken();
				if (!classesHashMap.containsKey(className)) {
					// Slot 0 holds the class name and slots 1..n hold the biweeks, so biweek k
					// (0-based) is slot k+1; this is why conta starts at 1.
					List<String> temp = new ArrayList<String>();
					temp.add(className);
					for (int i = 0; i < csvsBissemanas.size(); i++)
						temp.add("-1");
					classesHashMap.put(className, temp);
				}
			}
		}

		// Pega a linha com o nome das métricas ("Class Name","NL","NUMPAR",...)
		List<String> metricas = new ArrayList<String>();
		// Metric names come only from the first CSV's header, so each CSV is read by column
		// position. If no CSV survived, get(0) throws IndexOutOfBoundsException.
		List<String> primeiraLinha = Arrays.asList(csvsBissemanas.get(0).get(0));
		metricas.addAll(primeiraLinha.subList(1, primeiraLinha.size())); // remove o Class Name

		// cria lista das métricas. Cada posição é uma métrica, e seu conteúdo é
		// uma lista de Strings []
		List<List<String[]>> lista_Metrics = new ArrayList<List<String[]>>();

		// Set contendo todas as classes
		Set<String> allClasses = classesHashMap.keySet();

		// cria uma varíavel de controle.
		int controle = 1;
		// Para cada métrica em métricas
		for (String metric : metricas) {
			// Reset for each metric, so conta walks the slots 1..n of every class list again.
			int conta = 1;
			// Pra cada CSV bi-semanal
			for (List<String[]> csv : csvsBissemanas) {

				for (String[] linhaCsv : csv) {
					String className = new StringTokenizer(linhaCsv[0], ",")
							.nextToken();

					// Pra cada classe em classesHashMap
					for (String classe : allClasses) {
						if (className.equals(classe)) {
							// Pega a List <String> da classe do classesHashMap e
							// atualiza o valor pra atual
							classesHashMap.get(className).set(conta, linhaCsv[controle]);
						}
					}
				}
				conta++;
			}

			lista_Metrics.add(new ArrayList<String[]>());

			// Cria a List <String []> temporário e adiciona a linha dentro dele
			// (o primeiro elemento é a classe, o segundo é a primeira data, e
			// assim por diante)

			List<String[]> temporario = lista_Metrics.get(controle - 1);

			for (String classe : allClasses) {

				// Class name plus one value per biweek. With three biweeks and Foo having NL 10
				// only in the first, the NL row is Foo,10,-1,-1.
				String[] line = new String[csvsBissemanas.size() + 1];
				List<String> values = classesHashMap.get(classe);
				int i = 0;
				for (String actual : values) {
					line[i] = actual;
					i++;
				}

				temporario.add(line);
			}

			try {
				// File name is the metric header text; the file has no header row and is written
				// into the metrics folder.
				CSVWriter writer = new CSVWriter(new FileWriter(new File(
						grangerMetricsPath, metric + ".csv")));
				writer.writeAll(lista_Metrics.get(controle - 1));
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			System.out.println("Escrevendo: " + metric);
			controle++;
		}
	}

	/**
	 * All folders live under tempFolder, so downloadCode must have run. granger-src is only
	 * deleted here; the clone in downloadCodeForCommit recreates it.
	 */
	private void prepareFoldersForGranger() {
		System.out.println("GitManager.prepareFoldersForGranger()");
		grangerSrcPath = new File(tempFolder, "granger-src");

		if (grangerSrcPath.exists())
			FileUtils.deleteRecursive(grangerSrcPath);

		grangerMsePath = new File(tempFolder, "mse");
		if (grangerMsePath.exists())
			FileUtils.deleteRecursive(grangerMsePath);

		grangerCsvPath = new File(tempFolder, "csvs");
		if (grangerCsvPath.exists())
			FileUtils.deleteRecursive(grangerCsvPath);

		grangerMetricsPath = new File(tempFolder, "metrics");
		if (grangerMetricsPath.exists())
			FileUtils.deleteRecursive(grangerMetricsPath);

		grangerMsePath.mkdirs();
		grangerCsvPath.mkdirs();
		grangerMetricsPath.mkdirs();
	}

	private void setCommits() {
		System.out.println("Fetching commits...");
		Date start_date = time_interval.getStart().toDate();
		Date end_date = time_interval.getEnd().toDate();
		List<RevCommit> allCommits = new ArrayList<RevCommit>();
		try {

			git.log().call().forEach(allCommits::add);
			// Starts as the first logged commit, so if nothing falls in range, that commit is the
			// one checked out. An empty log throws NoSuchElementException, which is not among the
			// caught types.
			RevCommit most_recent_commit_in_range = allCommits.iterator().next();
			Date most_recent_date_in_range = new Date(0);
			for (RevCommit parsedCommit : allCommits) {
				// getCommitTime is in seconds as an int; the long cast before multiplying by 1000
				// keeps values such as 1,600,000,000 from overflowing int.
				Date date = new Date((long) parsedCommit.getCommitTime() * 1000);
				// Both interval ends are inclusive.
				if (date.compareTo(start_date) >= 0 && date.compareTo(end_date) <= 0) {
					if (most_recent_date_in_range.compareTo(date) < 0) {
						most_recent_commit_in_range = parsedCommit;
						most_recent_date_in_range = date;
					}
					String msg = parsedCommit.getShortMessage();
					Commit commit = new Commit(msg, date);

					TreeWalk walk = new TreeWalk(git.getRepository());
					walk.setFilter(TreeFilter.ANY_DIFF);
					RevTree parentTree;
					try {
						// A root commit has no parent and throws here; diffing its tree against
						// itself yields no entries, so it records no files.
						parentTree = parsedCommit.getParent(0).getTree();
					} catch (ArrayIndexOutOfBoundsException e) {
						parentTree = parsedCommit.getTree();
					}
					walk.reset(new AnyObjectId[] { parentTree, parsedCommit.getTree() });
					walk.setRecursive(true);

					for (DiffEntry entry : DiffEntry.scan(walk)) {
						// For deletions JGit reports the new path as /dev/null.
						commit.addFile(entry.getNewPath());
					}

					commits.add(commit);

				}
			}

			// checkout most recent commit in range
			checkoutCode(most_recent_commit_in_range);
		} catch (NoHeadException e) {
			e.printStackTrace();
		} catch (GitAPIException e) {
			e.printStackTrace();
		} catch (MissingObjectException e) {
			e.printStackTrace();
		} catch (IncorrectObjectTypeException e) {
			e.printStackTrace();
		} catch (CorruptObjectException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the URI to clone from. Values containing "://" pass through unchanged. Otherwise it
	 * walks up to the folder holding .git. For /work/proj/module with .git in /work/proj, one step
	 * sets result to "module", the method returns /work/proj, and src_path gains /module. It
	 * throws IllegalArgumentException once the filesystem root is reached without finding .git.
	 */
	private String findGitRootFolder() {
		if (repository_url.contains("://")) {
			return repository_url;
		}
		File folder = new File(repository_url).getAbsoluteFile();
		File git_folder = new File(folder, ".git");
		File result = new File("");
		// walk up until the folder containing .git is found
		while (!git_folder.exists()) {
			if (folder.getParent() == null) {
				throw new IllegalArgumentException(repository_url + " is not in a git repository");
			}
			result = new File(folder.getName(), result.getPath());
			folder = new File(folder.getParent());
			git_folder = new File(folder, ".git");
		}
		src_path = new File(src_path, result.getPath());
		return folder.getAbsolutePath();
	}

	private void checkoutCode(RevCommit commit) {
		System.out.println("Checking out code...");
		try {
			// create a new branch at the commit and checkout that new branch
			CheckoutCommand chkout = git.checkout();
			// The current time in milliseconds gives a new branch name for each call made in a
			// different millisecond.
			chkout.setName(Calendar.getInstance().getTimeInMillis() + "");
			chkout.setCreateBranch(true);
			chkout.setStartPoint(commit);
			chkout.call();
		} catch (RefAlreadyExistsException e) {
			e.printStackTrace();
		} catch (RefNotFoundException e) {
			e.printStackTrace();
		} catch (InvalidRefNameException e) {
			e.printStackTrace();
		} catch (CheckoutConflictException e) {
			e.printStackTrace();
		} catch (GitAPIException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clones from the local repoFolder rather than the original URL, then checks out a branch
	 * named after the commit's full hash. If the clone fails, gitGranger stays null and the
	 * checkout line throws NullPointerException.
	 */
	private void downloadCodeForCommit(RevCommit commit, File path) {
		System.out.println("\n\n\n\n\n\n\n\n\n\n\n\n\nGitManager.downloadCodeForCommit()");
		if (path.exists())
			FileUtils.deleteRecursive(path);

		// download the cloned folder of the repository for the current commit
		CloneCommand clone = new CloneCommand();
		clone.setDirectory(path);
		clone.setURI(repoFolder.getAbsolutePath());

		Git gitGranger = null;
		try {
			gitGranger = clone.call();
		} catch (InvalidRemoteException e) {
			e.printStackTrace();
		} catch (TransportException e) {
			e.printStackTrace();
		} catch (GitAPIException e) {
			e.printStackTrace();
		}

		try {
			CheckoutCommand chkout = gitGranger.checkout();
			chkout.setName(commit.getId().getName());
			chkout.setCreateBranch(true);
			chkout.setStartPoint(commit);
			chkout.call();
		} catch (InvalidRemoteException e) {
			e.printStackTrace();
		} catch (TransportException e) {
			e.printStackTrace();
		} catch (GitAPIException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sets the shared intervalDates to the biweek dates of time_interval and maps each date to the
	 * first commit, in reversed log order, whose time is strictly after it. A date with no later
	 * commit gets no entry, and generateMetricsFromCsvs drops it afterwards.
	 */
	private Map<Date, RevCommit> getCommitsToCheckout() {
		System.out.println("GitManager.getCommitsToCheckout()");
		intervalDates = Util.getBiweeksFromInterval(time_interval);

		List<RevCommit> commitList = new ArrayList<RevCommit>();
		try {
			for (RevCommit commit : git.log().call()) {
				commitList.add(commit);
			}
		} catch (NoHeadException e) {
			e.printStackTrace();
		} catch (GitAPIException e) {
			e.printStackTrace();
		}
		System.out.println("allCommits size: " + commitList.size());

		Map<Date, RevCommit> commitsToCheckout = new LinkedHashMap<Date, RevCommit>();

		// oldest commit first
		Collections.reverse(commitList);

		// for each biweek date, take the first commit after it
		for (Date date : intervalDates) {
			Iterator<RevCommit> iterator = commitList.iterator();
			while (iterator.hasNext()) {
				RevCommit commit = iterator.next();
				Date commitDate = new Date((long) commit.getCommitTime() * 1000);
				// With biweeks on the 1st and 15th and commits on the 3rd and 20th, the 1st maps
				// to the 3rd and the 15th to the 20th. There is no upper bound, so a commit after
				// the interval end can be chosen.
				if (commitDate.after(date)) {
					System.out.println("adding commit to commitsToCheckout");
					commitsToCheckout.put(date, commit);
					break;
				}
			}
		}

		return commitsToCheckout;
	}
}
