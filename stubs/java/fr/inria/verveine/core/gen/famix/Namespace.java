/*
 * Part of a small working replacement for VerveineJ (see fr.inria.verveine.extractor.java.VerveineJParser):
 * a FAMIX namespace, named by one package segment, inside the namespace of the segments before it.
 */
package fr.inria.verveine.core.gen.famix;

public class Namespace extends ContainerEntity {
	private ContainerEntity parentScope;

	public Namespace(String name, ContainerEntity parentScope) {
		super(name);
		this.parentScope = parentScope;
	}

	public ContainerEntity getParentScope() {
		return parentScope;
	}
}
