/*
 * Runs MSEGenerator over a source tree of two files and checks its class names, the absolute path
 * of the MSE file it writes, and three entries of that file.
 */
package br.jalrivo.dcc.llp.model.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MSEGeneratorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void extractsTheClassesOfASourceFolder() throws Exception {
		File src = tmp.newFolder("src");
		new File(src, "a/b").mkdirs();
		Files.write(new File(src, "a/b/C.java").toPath(), "package a.b;\npublic class C { int x, y; C() {} void m() {} }\n".getBytes());
		Files.write(new File(src, "a/D.java").toPath(), "package a;\ninterface D { void run(); }\n".getBytes());
		File out = tmp.newFolder("mse");

		MSEGenerator generator = new MSEGenerator(src.getPath(), out.getPath(), null, "system.mse");
		generator.generateMSE();

		// The interface D counts as a class, and each name joins the package segments and the type
		// with ::.
		assertEquals(Arrays.asList("a::D", "a::b::C"), generator.getClasses());
		File mse = new File(out, "system.mse");
		assertEquals(mse.getAbsolutePath(), generator.getOutputFileName());
		String model = new String(Files.readAllBytes(mse.toPath()));
		// The ids trace as a=1, D=2, run=3, b=4, C=5, constructor C=6, m=7, x=8, y=9, with
		// a/D.java read before a/b/C.java and a class's constructors and methods numbered before
		// its attributes.
		assertTrue(model.contains("(FAMIX.Namespace (id: 4) (name 'b') (parentScope (ref: 1)))"));
		assertTrue(model.contains("(FAMIX.Class (id: 5) (name 'C') (container (ref: 4)) (isStub false))"));
		assertTrue(model.contains("(FAMIX.Attribute (id: 9) (name 'y') (parentType (ref: 5)))"));
	}
}
