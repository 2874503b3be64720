package eu.brirevel.android.nexovision.misc;

import eu.brirevel.android.nexovision.ui.NexoVision;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the config file that XMLConfigParser reads: the default project's file name, which the
 * parser puts in the projects folder.
 */
public class XMLConfigWriter {

	public static void write(String file) {
		try {
			final Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			// Only the file name is stored, without its folder. Write errors are printed and not
			// passed on.
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config>\n\t<defaultProject>" + new File(NexoVision.defaultProject).getName() + "</defaultProject>\n</config>\n");
			w.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
