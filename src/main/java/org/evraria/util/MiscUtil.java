package org.evraria.util;

public class MiscUtil {

	/**
	 * Prints the message as one line on standard output.
	 */
	public static void p(String message) {
		System.out.println(message);
	}
}
