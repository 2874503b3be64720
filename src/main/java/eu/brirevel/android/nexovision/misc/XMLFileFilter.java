/*
 * Keeps regular files whose name ends in .xml in any letter case; directories never pass.
 */
package eu.brirevel.android.nexovision.misc;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts project files, *.xml.
 */
public class XMLFileFilter implements FileFilter {

	public boolean accept(File f) {
		return f.isFile() && f.getName().toLowerCase().endsWith(".xml");
	}
}
