package eu.brirevel.android.nexovision.misc;

import eu.brirevel.android.nexovision.model.NVModel;
import eu.brirevel.android.nexovision.ui.NexoVision;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes a project in the form XMLProject.parse reads: the number of columns, the RGBW presets,
 * the Groups block (categories, then rooms), then the elements.
 */
public class XMLProjectWriter {

	public static void write(String file) {
		// The pieces go between <Project> and </Project> as they are, so each must be complete
		// XML.
		write(file, "\t<numOfColumns>" + NexoVision.numOfColumns + "</numOfColumns>\n\t" + NexoVision.getRGBWColors() + "\n" + NVModel.toXML());
	}

	public static void createEmpty(String file) {
		// Even an empty project gets the column count and an empty Groups block, so that it reads
		// like any other.
		write(file, "\t<numOfColumns>" + NexoVision.numOfColumns + "</numOfColumns>\n\t<Groups>\n\t</Groups>\n");
	}

	private static void write(String file, String content) {
		try {
			final Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Project>\n" + content + "</Project>\n");
			w.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
