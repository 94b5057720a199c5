/*
 * Runs the VerveineJ parser over a Java source tree, writes the parsed model to an MSE file, and
 * lists its defined classes as double-colon qualified names. These names follow the same scheme
 * BugLinker derives from file paths. getClasses and getOutputFileName query the same parser
 * instance that generateMSE fills, so their results reflect the last parse.
 */
package br.jalrivo.dcc.llp.model.source;

import fr.inria.verveine.core.gen.famix.ContainerEntity;
import fr.inria.verveine.core.gen.famix.Namespace;
import fr.inria.verveine.extractor.java.VerveineJParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MSEGenerator {
	private String src_path;
	private String out_path;
	private String jar_path;
	private String filename;
	private VerveineJParser parser = new VerveineJParser();
	
	public MSEGenerator(String src_path, String out_path, String jar_path, String filename) {
		this.src_path = src_path;
		this.out_path = out_path;
		this.jar_path = jar_path;
		this.filename = filename;
	}
	
	public void generateMSE() throws IOException {
		System.out.println("MSEGenerator.generateMSE()");
		String args [];
		// Without a jar path only the source folder follows the separator. With one, -autocp and
		// the jar path come before the source folder, giving five options instead of three.
		if (this.jar_path == null) {
			args = new String[3];
			args[0] = "-Xmx1024M";
			args[1] = "--";
			args[2] = src_path;
		}
		else
		{
			args = new String[5];
			args[0] = "-Xmx1024M";
			args[1] = "--";
			args[2] = "-autocp";
			args[3] = jar_path;
			args[4] = src_path;
		}
		
		this.parser.setOptions(args);
		this.parser.parse();
		
		// The MSE file is written as filename inside out_path, resolved to an absolute path.
		String output_mse_file = new File(out_path, filename).getAbsolutePath();
		this.parser.emitMSE(output_mse_file);
	}
	
	public String getOutputFileName() {
		return this.parser.getOutputFileName();
	}
	
	public List<String> getClasses() throws IOException {
		List<String> classes = new ArrayList<String>();
		for (fr.inria.verveine.core.gen.famix.Class klass : this.parser.listAll(fr.inria.verveine.core.gen.famix.Class.class)) {
			// Stub classes are skipped, as are classes whose container is not a namespace.
			if (!klass.getIsStub()) {
				ContainerEntity container = klass.getContainer();
				if (container instanceof Namespace) {
					StringBuilder result = new StringBuilder();
					expandNamespaceName((Namespace) container, result);
					// For class B in namespace c whose parent namespace is a, the prefix is a::
					// and the result is a::c::B.
					String classe = result + ((Namespace) container).getName() + "::" + klass.getName();
					classes.add(classe);
				}
			}
		}
		return classes;
	}
	
	private void expandNamespaceName(Namespace ns, StringBuilder result) {
		String name = ns.getName();
		// A name with a dot after its first character is treated as already qualified, so no
		// parents are prepended.
		if (name.indexOf('.') > 0) {
			return;
		}
		Namespace parent = (Namespace) ns.getParentScope();
		if (parent == null) {
			return;
		}
		// Recursing before appending puts the outermost namespace first in the prefix.
		expandNamespaceName(parent, result);
		result.append(parent.getName() + "::");
	}
}
