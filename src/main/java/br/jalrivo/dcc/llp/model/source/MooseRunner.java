/*
 * Runs runMetrics.st inside the Moose image through the bundled Squeak VM, handing it the MSE
 * input path and the output path, and blocks until the VM exits. The VM and image are located
 * under moose_home using a Contents/MacOS and Contents/Resources bundle layout.
 */
package br.jalrivo.dcc.llp.model.source;

import java.io.File;
import java.io.IOException;

/**
 * Runs runMetrics.st in the Moose image to calculate metrics
 */
public class MooseRunner {

	private File moose_home;
	
	public MooseRunner(String moose_home) {
		this.moose_home = new File(moose_home);
	}

	public MooseRunner(File moose_home) {
		this.moose_home = moose_home;
	}

	public void runMoose(File mse_path, File output) {
		System.out.println("MooseRunner.runMoose()");
		File mac = new File(new File(moose_home, "Contents"), "MacOS");
		File squeakVM = new File(mac, "SqueakVMOpt");
		File mooseImage = new File(new File(new File(moose_home, "Contents"), "Resources"), "Moose.image");
		// This string is only printed; the process itself is started from the separate argument
		// array below.
		String command = squeakVM.getAbsolutePath() + " " + mooseImage + " runMetrics.st "
				+ mse_path.getAbsolutePath() + " " + output.getAbsolutePath();
		System.out.println("Moose command: " + command);
		try {
			// Pass the arguments separately so that paths with spaces stay whole
			Process proc = Runtime.getRuntime().exec(new String[] { squeakVM.getAbsolutePath(), mooseImage.toString(),
					"runMetrics.st", mse_path.getAbsolutePath(), output.getAbsolutePath() });
			// Blocks the calling thread until the VM exits; the exit value is not used.
			proc.waitFor();
		} catch (IOException ex) {
			// Errors are printed and not rethrown, so runMoose returns normally either way.
			System.out.println("Error while calling Moose.");
		} catch (InterruptedException e) {
			System.out.println("Error! Thread waiting for Moose was interrupted.");
		}
	}
}
