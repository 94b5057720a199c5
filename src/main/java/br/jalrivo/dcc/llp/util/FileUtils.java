package br.jalrivo.dcc.llp.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

	/**
	 * Deletes a file or a folder with all it holds. A file that does not exist is no error.
	 */
	public static void deleteRecursive(File file) {
		File[] children = file.listFiles();
		// a link is removed, not followed
		if (children != null && !Files.isSymbolicLink(file.toPath())) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		file.delete();
	}

	/**
	 * Copies a file, or a folder with all it holds.
	 */
	public static void copy(File source, File dest) throws IOException {
		if (source.isDirectory()) {
			dest.mkdirs();
			for (File child : source.listFiles()) {
				copy(child, new File(dest, child.getName()));
			}
		} else {
			Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
