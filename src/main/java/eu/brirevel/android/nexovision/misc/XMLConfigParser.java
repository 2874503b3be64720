/*
 * SAX handler that only looks for defaultProject elements and turns their text into a full project
 * path. The flag is set on the opening tag and cleared on the closing tag, so characters only acts
 * on text inside that element. Matching uses qName, so a prefixed tag name does not match.
 */
package eu.brirevel.android.nexovision.misc;

import eu.brirevel.android.nexovision.ui.NexoVision;
import eu.brirevel.android.nexovision.ui.R;

import java.io.File;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

// SAX parser
public class XMLConfigParser extends DefaultHandler {

	/** XML elements (tags) */
	private boolean in_defaultProject=false;
	
	@Override
	public void startDocument() throws SAXException{
		
	}
	
	@Override
	public void endDocument() throws SAXException{
		
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		if(qName.equals("defaultProject")){
			in_defaultProject = true;
		}
		
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		if(qName.equals("defaultProject")) in_defaultProject = false;
		
	}
	
	@Override
	public void characters(char[] ch, int start, int length){
		
		// Each call replaces the value, so it holds the last text chunk seen inside the element.
		// Example: projects folder "/p" and text "home.xml" give "/p/home.xml".
		if(in_defaultProject) NexoVision.defaultProject = NexoVision.sharedPrefs.getString("pref_path_projectsfolder", NexoVision.getContext().getString(R.string.PreferencesActivity_GlobalCat_ProjectsPath_DefaultPath)) + File.separator + new String(ch,start,length);

	}
}
