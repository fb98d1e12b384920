package org.evraria.util;

import java.util.ArrayList;

public class StringUtil {

	/**
	 * Splits a comma separated list and trims each entry, so "2, 3, 4, 12" gives "2", "3", "4", "12".
	 */
	public static ArrayList<String> stringListToArrayList(String list) {
		ArrayList<String> entries = new ArrayList<String>();
		for (String entry : list.split(",")) entries.add(entry.trim());
		return entries;
	}
}
