/*
 * A small working replacement for VerveineJ's Java extractor, which Maven Central does not serve.
 * It parses every .java file under a source folder with javaparser-core into one FAMIX Namespace per
 * package segment and one FAMIX Class per top-level type, and writes that model as an MSE file.
 * Types are not resolved: no stub classes, no class path.
 */
package fr.inria.verveine.extractor.java;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.TypeDeclaration;

import fr.inria.verveine.core.gen.famix.Class;
import fr.inria.verveine.core.gen.famix.ContainerEntity;
import fr.inria.verveine.core.gen.famix.Namespace;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class VerveineJParser {
	private File sourceFolder;
	private String outputFileName;
	// namespaces before the classes they hold, each parent before its children
	private List<ContainerEntity> entities = new ArrayList<ContainerEntity>();

	/**
	 * JVM options (-X...) and "--" are passed over, "-autocp" takes the folder of the jars
	 * (unused here, as types are not resolved), and the last argument is the source folder.
	 */
	public void setOptions(String[] args) {
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-autocp")) {
				i++;
			} else if (!args[i].startsWith("-")) {
				sourceFolder = new File(args[i]);
			}
		}
	}

	public void parse() throws IOException {
		List<Path> files;
		try (Stream<Path> walk = Files.walk(sourceFolder.toPath())) {
			files = walk.filter(path -> path.toString().endsWith(".java")).sorted().collect(Collectors.toList());
		}
		JavaParser javaParser = new JavaParser();
		Map<String, Namespace> namespaces = new HashMap<String, Namespace>();
		for (Path file : files) {
			Optional<CompilationUnit> unit = javaParser.parse(file).getResult();
			if (!unit.isPresent()) {
				continue;
			}
			String packageName = unit.get().getPackageDeclaration().map(p -> p.getNameAsString()).orElse("<Default Package>");
			Namespace namespace = getNamespace(packageName, namespaces);
			for (TypeDeclaration<?> type : unit.get().getTypes()) {
				Class klass = new Class(type.getNameAsString(), namespace, false);
				type.getConstructors().forEach(constructor -> klass.getMethods().add(constructor.getNameAsString()));
				type.getMethods().forEach(method -> klass.getMethods().add(method.getNameAsString()));
				type.getFields().forEach(field -> field.getVariables().forEach(variable -> klass.getAttributes().add(variable.getNameAsString())));
				entities.add(klass);
			}
		}
	}

	private Namespace getNamespace(String packageName, Map<String, Namespace> namespaces) {
		Namespace namespace = namespaces.get(packageName);
		if (namespace == null) {
			int dot = packageName.lastIndexOf('.');
			Namespace parent = (dot < 0) ? null : getNamespace(packageName.substring(0, dot), namespaces);
			namespace = new Namespace(packageName.substring(dot + 1), parent);
			namespaces.put(packageName, namespace);
			entities.add(namespace);
		}
		return namespace;
	}

	public void emitMSE(String outputFileName) throws IOException {
		Map<ContainerEntity, Integer> ids = new HashMap<ContainerEntity, Integer>();
		int id = 0;
		try (PrintWriter mse = new PrintWriter(new FileWriter(outputFileName))) {
			mse.println("(");
			for (ContainerEntity entity : entities) {
				ids.put(entity, ++id);
				if (entity instanceof Namespace) {
					ContainerEntity parent = ((Namespace) entity).getParentScope();
					mse.println("(FAMIX.Namespace (id: " + id + ") (name '" + entity.getName() + "')"
							+ ((parent == null) ? "" : " (parentScope (ref: " + ids.get(parent) + "))") + ")");
				} else {
					Class klass = (Class) entity;
					int classId = id;
					mse.println("(FAMIX.Class (id: " + classId + ") (name '" + klass.getName() + "') (container (ref: "
							+ ids.get(klass.getContainer()) + ")) (isStub " + klass.getIsStub() + "))");
					for (String method : klass.getMethods()) {
						mse.println("(FAMIX.Method (id: " + (++id) + ") (name '" + method + "') (parentType (ref: " + classId + ")))");
					}
					for (String attribute : klass.getAttributes()) {
						mse.println("(FAMIX.Attribute (id: " + (++id) + ") (name '" + attribute + "') (parentType (ref: " + classId + ")))");
					}
				}
			}
			mse.println(")");
		}
		this.outputFileName = outputFileName;
	}

	public String getOutputFileName() {
		return outputFileName;
	}

	public <T> List<T> listAll(java.lang.Class<T> type) {
		List<T> all = new ArrayList<T>();
		for (ContainerEntity entity : entities) {
			if (type.isInstance(entity)) {
				all.add(type.cast(entity));
			}
		}
		return all;
	}
}
