/*
 * Writes an R script that tests, for each class, whether changes in each of eleven code metrics
 * Granger-cause changes in its bug count, runs that script with R in batch mode, and copies the
 * resulting CSV into the Moose data folder. The constructor prepares an empty script folder, and
 * runScript then writes the script, copies the metric CSVs to the numbered names the script reads,
 * starts R and waits for it, and finally copies granger_result.csv. Data paths come from
 * BugMapsImporter's static getters, while only the script file lives under the constructor's
 * folder. IOExceptions are printed and never stop the later steps.
 */
package br.jalrivo.dcc.llp.model.source;

import br.jalrivo.dcc.llp.main.BugMapsImporter;
import br.jalrivo.dcc.llp.util.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RRunner {
	private File tempFolder;
	private File grangerScriptFolder;
	private File grangerScript;

	/**
	 * Any existing R folder is deleted and recreated, so each instance starts with an empty script
	 * folder; the mkdir result is not checked, so tempFolder itself must already exist.
	 */
	public RRunner(File tempFolder) {
		this.tempFolder = tempFolder;
		this.grangerScriptFolder = new File(tempFolder, "R");
		if(this.grangerScriptFolder.exists()) {
			FileUtils.deleteRecursive(this.grangerScriptFolder);
		}
		this.grangerScriptFolder.mkdir();
		this.grangerScript = new File(this.grangerScriptFolder, "Granger.r");
	}
	
	/**
	 * Order matters: the script and the numbered CSV copies must exist before R starts, and the
	 * result copy depends on waitFor having let R finish writing granger_result.csv.
	 */
	public void runScript() {
		System.out.println("RRunner.runScript()");
		this.createGrangerScript();
		this.renameFilesForGranger();
		// This string form is only printed; the process itself is started from the separate
		// argument array below.
		String command = "R CMD BATCH " + this.grangerScript.getAbsolutePath();
		System.out.println("R command: " + command);
		try {
			// Pass the arguments separately so that paths with spaces stay whole
			Process proc = Runtime.getRuntime().exec(new String[] { "R", "CMD", "BATCH", this.grangerScript.getAbsolutePath() });
			// Blocks until R exits; the exit status is not examined, so the result copy below runs
			// whether or not the script succeeded.
			proc.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// The script writes its result to its folder variable, the bug maps temp folder, plus
		// granger_result.csv, so this path must match that one.
		File grangerResult = new File(BugMapsImporter.getBugMapsTempFolder(), "granger_result.csv");
		try {
			FileUtils.copy(grangerResult, new File(BugMapsImporter.getMooseDataPath(), "granger_result.csv"));
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the metric files to the numbered names read by the Granger script.
	 */
	private void renameFilesForGranger() {
		// Numbers 1 to 11 must line up with metrics = 1:11 in the script and with its column
		// labels in the same order, for example 2.csv is hierarchyNestingLevel and becomes the DIT
		// column.
		File bmTemp = BugMapsImporter.getBugMapsTempFolder();
		File metricsFolder = new File(bmTemp, "metrics");
		Map<String, String> namesMap = new HashMap<String, String>();
		namesMap.put("couplingBetweenClasses.csv", "1.csv");
		namesMap.put("hierarchyNestingLevel.csv", "2.csv");
		namesMap.put("lackOfCohesionInMethods.csv", "3.csv");
		namesMap.put("numberOfChildren.csv", "4.csv");
		namesMap.put("responseForClass.csv", "5.csv");
		namesMap.put("weightedMethodCount.csv", "6.csv");
		namesMap.put("fanIn.csv", "7.csv");
		namesMap.put("fanOut.csv", "8.csv");
		namesMap.put("numberOfAttributes.csv", "9.csv");
		namesMap.put("numberOfLinesOfCode.csv", "10.csv");
		namesMap.put("numberOfMethods.csv", "11.csv");
		
		// Each copy is independent and HashMap order is irrelevant; a failed copy only prints a
		// trace, and R will then fail when it reads that numbered file.
		for(Map.Entry<String, String> entry : namesMap.entrySet()){
			File source = new File(metricsFolder, entry.getKey());
			File dest = new File(metricsFolder, entry.getValue());
			try {
				FileUtils.copy(source, dest);
			}
			catch (IOException e) {
				e.printStackTrace();
			}	
		}
		
		// The script reads 18.csv as the effect series, the bug counts per class over time.
		File bugsTS = new File(metricsFolder, "bugs_ts.csv");
		try {
			FileUtils.copy(bugsTS, new File(metricsFolder, "18.csv"));
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * The generated script reads 18.csv and 1.csv to 11.csv, each with one row per class keyed by
	 * its first column, replaces every row by its consecutive differences, and fills a class by
	 * metric matrix with 1 or 0. For example a row 3, 5, -1, 7 becomes 2, NA, NA, because any pair
	 * touching -1 yields NA. For each class, startNA finds the first non-NA difference and endNA
	 * returns the position just before the first NA after it, or length minus one if there is
	 * none; so NA, NA, 2, 0, NA gives the window 3 to 4.
	 */
	private void createGrangerScript() {
		// A class is tested only if its window spans at least 30 steps, its bug differences are
		// not all zero, and the ADF test rejects a unit root at 0.05; each metric must then also
		// be non-constant and stationary. executeGranger tries lags 1 to 6, keeps the smallest
		// p-value, ignoring lags that raise errors or give NaN, and scores 1 when it is at most
		// 0.05. In granger, x1 holds lagged columns of both series and x0 only the effect's own
		// lags, for L = 2 columns 1 and 3 of effect_1, cause_1, effect_2, cause_2. The F statistic
		// compares their residual sums with L and n - 2L - 1 degrees of freedom.
		String script = 
				"library(tseries)\n"
						+ "folder = '" + BugMapsImporter.getBugMapsTempFolder().getAbsolutePath() + "/'\n" 
						+ "metrics = 1:11;\n"
						+ "numberOfMetrics = 11;\n"
						+ "lagSize = 6;\n"
						+ "applyGranger = function(numberOfMetrics, metrics, lagSize, folder){\n"
						+ "\tmetricFolder = folder;\n"
						+ "\tmetricFolder = paste(metricFolder, 'metrics/', sep=\"\");\n"
						+ "\t#bugFile = paste(metricFolder,\"18d.csv\",sep=\"\");\n"
						+ "\tbugFile = paste(metricFolder,\"18.csv\",sep=\"\");\n"
						+ "\teffect = read.csv(bugFile, sep = \",\", header=F, row.names = 1);\n"
						+ "\t#numberOfClasses = length(as.vector(effect[,1],mode = 'double'));\n"
						+ "\tnumberOfClasses = nrow(effect)\n"
						+ "\tdataMatrix = readData(metricFolder, numberOfMetrics, metrics);\n"
						+ "\tresultGranger = matrix(0, nrow=numberOfClasses, ncol=numberOfMetrics);\n"
						+ "\tdimnames(resultGranger)[[1]] = dimnames(effect)[[1]];\n"
						+ "\t\n"
						+ "\tdimnames(resultGranger)[[2]] = c(\"CBO-Coupling between object class\",\"DIT-Depth of inheritance tree\",\"LCOM-Lack of cohesion in methods\",\"NOC-Number of children\",\"RFC-Response for class\",\"WMC-Weighted methods per class\",\"Fanin-Afferent coupling\",\"Fanout-Efferent coupling\",\"NOA-Number of attributes\",\"LOC-Lines of code\",\"NOM-Number of methods\");\n"
						+ "\t\n"
						+ "\teffect = getDifference(effect)\n"
						+ "\tfor(k in 1:numberOfClasses){\n"
						+ "\t\teffectClass = as.vector(effect[k,], mode = 'double');\n"
						+ "\t\tstartNA = startNA(effectClass);\n"
						+ "\t\tendNA = endNA(effectClass, startNA);\n"
						+ "\t\teffectClass = effectClass[startNA:endNA];\n"
						+ "\t\tif (endNA-startNA >= 30){\n"
						+ "\t\t\tif (hasBug(effectClass)){\n"
						+ "\t\t\t\tif(isStationary(effectClass)){\n"
						+ "\t\t\t\t\tfor(i in metrics){\n"
						+ "\t\t\t\t\t\tcause = dataMatrix[[i]];\n"
						+ "\t\t\t\t\t\tcauseClass = as.vector(cause[k,startNA:endNA], mode = 'double');\n"
						+ "\t\t\t\t\t\tif(!isConstant(causeClass)){\n"
						+ "\t\t\t\t\t\t\tif(isStationary(causeClass)){\n"
						+ "\t\t\t\t\t\t\t\tresultGranger[k,i] = executeGranger(effectClass, causeClass, lagSize);\n"
						+ "\t\t\t\t\t\t\t}\n"
						+ "\t\t\t\t\t\t}\n"
						+ "\t\t\t\t\t}\n"
						+ "\t\t\t\t}\n"
						+ "\t\t\t}\n"
						+ "\t\t}\n"
						+ "\t\tout = k;\n"
						+ "\t\tout = paste(out,dimnames(effect)[[1]][k],sep=\"-\");\n"
						+ "\t\t#print(out);\n"
						+ "\t}\n"
						+ "\tresultGrangerFile = paste(folder,\"granger_result.csv\", sep=\"\");\n"
						+ "\twrite.csv(resultGranger,resultGrangerFile);\n"
						+ "\treturn(null);\n"
						+ "}\n"
						
						+ "getDifference = function(cause) {\n"
						+ "    result = matrix(0, ncol=(ncol(cause)-1), nrow=nrow(cause));\n"
						+ "    for (i in 1:nrow(cause)) {\n"
						+ "        causeClass = as.vector(cause[i,], mode = 'double');\n"
						+ "        for (j in 2:length(causeClass)) {\n"
						+ "            value1 = causeClass[j-1];\n"
						+ "            value2 = causeClass[j];\n"
						+ "            if (value1 == -1 && value2 == -1) {\n"
						+ "               result[i,(j-1)] = NA;\n"
						+ "            }\n"
						+ "            else if (value1 == -1 && value2 != -1) {\n"
						+ "                result[i,(j-1)] = NA;\n"
						+ "            }\n"
						+ "            else if (value1 != -1 && value2 == -1) {\n"
						+ "               result[i,(j-1)] = NA;\n"
						+ "            }\n"
						+ "            else if (value1 != -1 && value2 != -1) {\n"
						+ "                result[i,(j-1)] = value2-value1;\n"
						+ "            }\n"
						+ "        }\n"
						+ "    }\n"
						+ "    return(result);\n"
						+ "}\n"
						
						+ "#                   /asdf/...   , 11             , 1:11\n"
						+ "readData = function(metricFolder, numberOfMetrics, metrics){\n"
						+ "\tdataMatrix = vector(mode=\"list\", length=numberOfMetrics);\n"
						+ "\tfor(i in metrics){\n"
						
						+ "\t    print(paste(\"Reading \", i, \".csv...\", SEP=\"\"))\n"
						
						+ "\t\t#causeName = paste(metricFolder, i, \"d.csv\", sep=\"\");\n"
						+ "\t\tcauseName = paste(metricFolder, i, \".csv\", sep=\"\");\n"
						+ "\t\tcause = read.csv(causeName, sep = \",\", header=F, row.names = 1);\n"
						+ "\t\t#dataMatrix[[i]] = cause;\n"
						+ "\t\tdataMatrix[[i]] = getDifference(cause);\n"
						+ "\t}\n"
						+ "\tprint(names(dataMatrix))\n"
						+ "\treturn(dataMatrix);\n"
						+ "}\n"
						
						+ "#readData = function(metricFolder, numberOfMetrics, metrics){\n"
						+ "#\tdataMatrix = vector(mode=\"list\", length=numberOfMetrics);\n"
						+ "#\tfor(i in metrics){\n"
						+ "#\t\tcauseName = paste(metricFolder,i,sep=\"\");\n"
						+ "#\t\tcauseName = paste(causeName,\"d.csv\", sep=\"\");\n"
						+ "#\t\tcause = read.csv(causeName, sep = \",\", header=F, row.names = 1);\n"
						+ "#\t\tdataMatrix[[i]] = cause;\n"
						+ "#\t}\n"
						+ "#\treturn(dataMatrix);\n"
						+ "#}\n"
						
						+ "executeGranger = function(effectClass, causeClass, lagSize){\n"
						+ "\tminvalue = 1;\n"
						+ "\tmtemp = ts(cbind(effectClass, causeClass));\n"
						+ "\tfor(l in 1:lagSize){\n"
						+ "\t\tp.val = 1;\n"
						+ "\t\ttryCatch({\n"
						+ "\t\t\tp.val = granger(mtemp, L=l);\n"
						+ "\t\t}, error = function(ex) { })\n"
						+ "\t\tif(!is.nan(p.val)){\n"
						+ "\t\t\tif(p.val < minvalue){\n"
						+ "\t\t\t\tminvalue = p.val;\n"
						+ "\t\t\t}\n"
						+ "\t\t}\n"
						+ "\t}\n"
						+ "\tif (minvalue <= 0.05){\n"
						+ "\t\treturn(1);\n"
						+ "\t}\n"
						+ "\treturn(0);\n"
						+ "}\n"
						+ "hasBug = function(v) {\n"
						+ "\ttryCatch({\n"
						+ "\tfor(i in 1:length(v)){\n"
						+ "\t\tif(v[i] != 0) {\n"
						+ "\t\t\treturn(T);\n"
						+ "\t\t}\n"
						+ "\t}\n"
						+ "\t}, error = function(ex) { return(F); })\n"
						+ "\treturn(F);\n"
						+ "}\n"
						
						+ "isConstant = function(v){\n"
						+ "\ttryCatch({\n"
						+ "\tif(length(v)>1){\n"
						+ "\t\tfor(i in 1:(length(v)-1)){\n"
						+ "\t\t\tif(v[i] != v[i+1]) {\n"
						+ "\t\t\t\treturn(F);\n"
						+ "\t\t\t}\n"
						+ "\t\t}\n"
						+ "\t}\n"
						+ "\t}, error = function(ex) { return(T); })\n"
						+ "\treturn(T)\n"
						+ "}\n"
						
						+ "isStationary = function(v) {\n"
						+ "\ttryCatch({\n"
						+ "\t\tr = adf.test(v, alternative=\"stationary\");\n"
						+ "\t\tif (r$p.value <= 0.05){\n"
						+ "\t\t\treturn(T);\n"
						+ "\t\t}\n"
						+ "\t}, error = function(ex) { return(F); })\n"
						+ "\treturn(F);\n"
						+ "}\n"
						+ "startNA = function(v) {\n"
						+ "\tfor(i in 1:length(v)){\n"
						+ "\t\tif(!is.na(v[i])) {\n"
						+ "\t\t\treturn(i);\n"
						+ "\t\t}\n"
						+ "\t}\n"
						+ "\treturn(length(v));\n"
						+ "}\n"
						+ "endNA = function(v, indexStartNA) {\n"
						+ "\tindex = length(v);\n"
						+ "\tfor(i in length(v):indexStartNA){\n"
						+ "\t\tif(is.na(v[i])) {\n"
						+ "\t\t\tindex = i;\n"
						+ "\t\t}\n"
						+ "\t}\n"
						+ "\tif (indexStartNA == index){\n"
						+ "\t\treturn(index);\n"
						+ "\t}else{\n"
						+ "\t\treturn((index-1));\n"
						+ "\t}\n"
						+ "}\n"
				
						
						+ "granger<-function(d, L, k = 1){\n"
						+ "\tnames.d <- dimnames(d)[[2]]\n"
						+ "\tD <- d\n"
						+ "\tfor(i in 1:L) {\n"
						+ "\t\tD <-ts.intersect(D, lag(d,  - i))\n"
						+ "\t}\n"
						+ "\tdimnames(D)[[2]] <- paste(rep(names.d, L + 1), \"_\", rep(0:L, times = rep(2, L + 1)), sep = \"\")\n"
						+ "\ty  <- D[, k]\n"
						+ "\tn  <- length(y)\n"
						+ "\tx1 <- D[,  - (1:2)]\n"
						+ "\tx0 <- x1[, ((1:L) * 2) - (k %% 2)]\n"
						+ "\tz1 <- lm(y ~ x1)\n"
						+ "\tz0 <- lm(y ~ x0)\n"
						+ "\tS1 <- sum(z1$resid^2)\n"
						+ "\tS0 <- sum(z0$resid^2)\n"
						+ "\tftest <- ((S0 - S1)/L)/(S1/(n - 2 * L - 1))\n"
						+ "\tp.val = 1 - pf(ftest, L, n - 2 * L - 1)\n"
						+ "\treturn(p.val)\n"
						+ "}\n"
						
						+ "applyGranger(numberOfMetrics, metrics, lagSize, folder);\n";
		
		// FileWriter overwrites any existing Granger.r and encodes it with the platform default
		// charset.
		try {
			// Object that sends output to the file
			BufferedWriter output;
			// Assign file to output
			output = new BufferedWriter(new FileWriter(this.grangerScript));
			// Write result to file
			output.write(script);
			// Close the file
			output.close();
		} catch (IOException e) {
			// A write failure is only printed, and runScript still goes on to run R on whatever
			// script file is present.
			e.printStackTrace();
		}
	}

}
