/*
 * Part of a small working replacement for VerveineJ, which Maven Central does not serve
 * (see fr.inria.verveine.extractor.java.VerveineJParser): a named FAMIX entity that holds others.
 */
package fr.inria.verveine.core.gen.famix;

public abstract class ContainerEntity {
	private String name;

	protected ContainerEntity(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
