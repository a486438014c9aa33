/*
 * Pairs a file with two strings and a checked flag, and orders items by the file's name so that a
 * collection of them can be sorted.
 */
package com.tutk.sample.AVAPI;

import java.io.File;

public class ListItem implements Comparable {

	public File file;
	public String name1;
	public String name2;
	public boolean isChecked = false;
	
	public ListItem(File file, String name1, String name2) {
		this.file = file;
		this.name1 = name1;
		this.name2 = name2;
	}
	

	@Override
	public int compareTo(Object arg0) {
		// A null or non-ListItem argument compares as equal; otherwise plain String order of file
		// names applies, so "a.jpg" sorts before "b.jpg".
		if (arg0 instanceof ListItem) {
            String s1 = this.file.getName();
            String s2 = ((ListItem) arg0).file.getName();
            return s1.compareTo(s2);
        }
		return 0;
	}

}
