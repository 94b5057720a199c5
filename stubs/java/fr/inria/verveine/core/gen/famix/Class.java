/*
 * Part of a small working replacement for VerveineJ (see fr.inria.verveine.extractor.java.VerveineJParser):
 * a FAMIX class, in its namespace, with the names of its methods and attributes.
 */
package fr.inria.verveine.core.gen.famix;

import java.util.ArrayList;
import java.util.List;

public class Class extends ContainerEntity {
	private ContainerEntity container;
	private Boolean isStub;
	private List<String> methods = new ArrayList<String>();
	private List<String> attributes = new ArrayList<String>();

	public Class(String name, ContainerEntity container, Boolean isStub) {
		super(name);
		this.container = container;
		this.isStub = isStub;
	}

	public ContainerEntity getContainer() {
		return container;
	}

	public Boolean getIsStub() {
		return isStub;
	}

	public List<String> getMethods() {
		return methods;
	}

	public List<String> getAttributes() {
		return attributes;
	}
}
