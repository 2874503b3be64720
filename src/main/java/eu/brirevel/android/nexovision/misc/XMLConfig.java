/*
 * Reads and writes the app's config XML file, whose path comes from the "pref_path_configfile"
 * preference or, if that is unset, a default path string resource. parse streams the file through
 * a SAX reader with an XMLConfigParser handler, which sets NexoVision.defaultProject as a side
 * effect. write hands the same path to XMLConfigWriter, but only for a file that already exists.
 */
package eu.brirevel.android.nexovision.misc;

import eu.brirevel.android.nexovision.ui.NexoVision;
import eu.brirevel.android.nexovision.ui.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class XMLConfig {
	
	/**
	 * Parses Config File defined in App Preferences.
	 */
	public static boolean parse(){
		// Stays false unless the whole SAX parse finishes; a missing file, a parser setup error or
		// malformed XML all give false.
		boolean ret_val=false;
		FileInputStream fis = null;
		File f = new File(NexoVision.sharedPrefs.getString("pref_path_configfile", NexoVision.getContext().getString(R.string.PreferencesActivity_GlobalCat_ConfigFilePath_DefaultPath)));
		if(f.exists()){
			try {	
				fis = new FileInputStream(NexoVision.sharedPrefs.getString("pref_path_configfile", NexoVision.getContext().getString(R.string.PreferencesActivity_GlobalCat_ConfigFilePath_DefaultPath)));
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				XMLConfigParser handler = new XMLConfigParser();
				xr.setContentHandler(handler);
				xr.parse(new InputSource(fis));
				ret_val=true;
			} catch (Exception e) {
				// The finally block still runs before this return, so the stream is closed on
				// failure too.
				return ret_val;
			} finally {
				// A failure while closing is ignored and does not change the result already
				// chosen.
				try {
					if(fis!=null) fis.close();
				} catch (IOException e) {
				}
			}
		}
		return ret_val;
	}

	/**
	 * Unlike XMLProject.write, nothing is created when the file is missing; the call then does
	 * nothing.
	 */
	public static void write(){
		File f = new File(NexoVision.sharedPrefs.getString("pref_path_configfile", NexoVision.getContext().getString(R.string.PreferencesActivity_GlobalCat_ConfigFilePath_DefaultPath)));
		if(f.exists()) XMLConfigWriter.write(NexoVision.sharedPrefs.getString("pref_path_configfile", NexoVision.getContext().getString(R.string.PreferencesActivity_GlobalCat_ConfigFilePath_DefaultPath)));
	}

}
