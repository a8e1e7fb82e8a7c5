package com.ralvono.jmyp.tools;

import java.io.File;
import java.io.FileFilter;

/**
 * Leaves out hidden files, whose names start with ".".
 */
public class DotFileFilter implements FileFilter {
	@Override
	public boolean accept(File file) {
		return !file.getName().startsWith(".");
	}
}
