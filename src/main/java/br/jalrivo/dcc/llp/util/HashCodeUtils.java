package br.jalrivo.dcc.llp.util;

/**
 * Helps building hashCode methods, a field at a time.
 */
public class HashCodeUtils {
	private static final int PRIME = 37;

	public static int hash(int seed, Object object) {
		return PRIME * seed + ((object == null) ? 0 : object.hashCode());
	}
}
