/*
 * Loads a project XML file into the static NVModel with a DOM parser, and creates, writes and
 * lists project files. parse first clears groups, categories and elements and resets the column
 * count to 3. It then walks the root's direct children: the column count, RGBW colours, group and
 * category definitions, and the Switch or Element entries. Each entry is linked to categories and
 * groups both by id lookup and by comma-separated name lists, then gets type-specific settings and
 * images. NVModel.fixModel runs last. A missing file is first created empty through
 * XMLProjectWriter and then parsed.
 */
package eu.brirevel.android.nexovision.misc;

import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;

import eu.brirevel.android.nexovision.model.Blind;
import eu.brirevel.android.nexovision.model.Category;
import eu.brirevel.android.nexovision.model.Group;
import eu.brirevel.android.nexovision.model.IElement;
import eu.brirevel.android.nexovision.model.IPCam;
import eu.brirevel.android.nexovision.model.ISwitch;
import eu.brirevel.android.nexovision.model.Logic;
import eu.brirevel.android.nexovision.model.NVModel;
import eu.brirevel.android.nexovision.model.Switch;
import eu.brirevel.android.nexovision.model.Thermostat;
import eu.brirevel.android.nexovision.ui.NexoVision;
import eu.brirevel.android.nexovision.ui.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLProject {
	
	/**
	 * Number of NexoVision.RGBWColors slots filled by the latest rgbwColors element; reset at the
	 * start of each one.
	 */
	private static int rgbwcolors_count=0;
	
	public static void parse(String file){
		File f = new File(file);
		if(f.exists()){
			try {	
				// The model is cleared before the file is parsed, so a parse that fails leaves it
				// empty or only partly filled.
				NVModel.clearGroups();
				NVModel.clearCategories();
				NVModel.clearElements();
				NexoVision.numOfColumns=3;
				
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				
				Document doc = dBuilder.parse(f);
				
				// Merges adjacent text nodes so getTextContent returns whole values.
				doc.getDocumentElement().normalize();
				NodeList nodes = doc.getDocumentElement().getChildNodes();
				
				// Only direct children of the root are examined here; deeper levels are handled by
				// the nested loops below.
				for(int n=0; n<nodes.getLength(); n++){
					if(nodes.item(n).getNodeType() == Node.ELEMENT_NODE){
						Element el = (Element)nodes.item(n);
						Log.d("XML Parser", "EL:" + el.getNodeName());
						
						if(el.getNodeName().equals("numOfColumns")){
							// Non-numeric text throws NumberFormatException, which is not among
							// the caught exceptions and leaves parse.
							NexoVision.numOfColumns = Integer.parseInt(el.getTextContent());
						} else if(el.getNodeName().equals("rgbwColors")){
							rgbwcolors_count=0;
							
							NodeList nodes2 = el.getChildNodes();
							for(int n2=0; n2<nodes2.getLength(); n2++){
								if(nodes2.item(n2).getNodeType() == Node.ELEMENT_NODE){
									Element el2 = (Element)nodes2.item(n2);
									if(el2.getNodeName().equals("color")){
										String col = el2.getTextContent();
										if((col != null) && (!col.equals(""))){
											// Example: "255,128,0" becomes Color.rgb(255,128,0).
											// Parts after the third are ignored, fewer than three
											// skip the entry, and colours beyond the array length
											// are dropped.
											String[] rgb = col.split(",");
											if((rgb.length>2) && (rgbwcolors_count<NexoVision.RGBWColors.length)){
												NexoVision.RGBWColors[rgbwcolors_count] = Color.rgb(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
												rgbwcolors_count++;
											}
										}
									}
								}
							}
						} else if(el.getNodeName().equals("Groups")){
							NodeList nodes2 = el.getChildNodes();
							for(int n2=0; n2<nodes2.getLength(); n2++){
								if(nodes2.item(n2).getNodeType() == Node.ELEMENT_NODE){
									Element el2 = (Element)nodes2.item(n2);
									if(el2.getNodeName().equals("Type")){
										if(el2.getAttribute("name") != null){
											// Categories are keyed by name, so the first
											// definition wins and later ones with the same name
											// are ignored.
											Category cat = NVModel.getCategory(el2.getAttribute("name"));
											if(cat == null){
												Category cat1 = new Category(el2.getAttribute("name"));
												if((el2.getAttribute("order") != null) && (el2.getAttribute("order").length() > 0)) cat1.setOrder(el2.getAttribute("order"));
												NVModel.addCategory(cat1);
											}
										}
									} else if(el2.getNodeName().equals("Group")){
										if(el2.getAttribute("name") != null){
											Group grp = NVModel.getGroup(el2.getAttribute("name"));
											if(grp == null){
												Group grp1 = new Group(el2.getAttribute("name"));
												grp1.setBackground(el2.getAttribute("background"));
												// Only the icon name before the first dot is kept,
												// e.g. "lamp.png" becomes "lamp".
												grp1.addImage(el2.getAttribute("icon").split("\\.")[0]);
												if((el2.getAttribute("order") != null) && (el2.getAttribute("order").length() > 0)) grp1.setOrder(el2.getAttribute("order"));
												NVModel.addGroup(grp1);
											}
										}
									}
								}
							}
						} else if(el.getNodeName().equals("views")){
							// A second way to define categories (typeview) and groups
							// (customview), deduplicated by name like the Groups section.
							NodeList nodes2 = el.getChildNodes();
							for(int n2=0; n2<nodes2.getLength(); n2++){
								if(nodes2.item(n2).getNodeType() == Node.ELEMENT_NODE){
									Element el2 = (Element)nodes2.item(n2);
									if(el2.getNodeName().equals("typeviews")){
										NodeList nodes3 = el2.getChildNodes();
										for(int n3=0; n3<nodes3.getLength(); n3++){
											if(nodes3.item(n3).getNodeType() == Node.ELEMENT_NODE){
												Element el3 = (Element)nodes3.item(n3);
												if(el3.getNodeName().equals("typeview")){
													if(el3.getAttribute("name") != null){
														if(NVModel.getCategory(el3.getAttribute("name")) == null){
															Category cat = new Category(el3.getAttribute("name"));
															if((el3.getAttribute("order") != null) && (el3.getAttribute("order").length() > 0)) cat.setOrder(el3.getAttribute("order"));
															NVModel.addCategory(cat);
														}
													}
												}												
											}
										}
									} else if(el2.getNodeName().equals("customviews")){
										NodeList nodes3 = el2.getChildNodes();
										for(int n3=0; n3<nodes3.getLength(); n3++){
											if(nodes3.item(n3).getNodeType() == Node.ELEMENT_NODE){
												Element el3 = (Element)nodes3.item(n3);
												if(el3.getNodeName().equals("customview")){
													if(el3.getAttribute("name") != null){
														if(NVModel.getGroup(el3.getAttribute("name")) == null){
															Group grp = new Group(el3.getAttribute("name"));
															grp.setBackground(el3.getAttribute("background"));
															grp.addImage(el3.getAttribute("icon").split("\\.")[0]);
															if((el3.getAttribute("order") != null) && (el3.getAttribute("order").length() > 0)) grp.setOrder(el3.getAttribute("order"));
															NVModel.addGroup(grp);
														}
													}
												}
											}
										}										
									}
								}
							}
						} else if(((el.getNodeName().equals("Switch")) || (el.getNodeName().equals("Element"))) && (el.getAttribute("type") != null) && (NVModel.getElementTypes().contains(el.getAttribute("type")))){
							IElement element = NVModel.newElement(el.getAttribute("type"));
							// Entries without a name are never added to the model.
							if((el.getAttribute("name") != null) && (el.getAttribute("name").length() > 0)){
								element.setName(el.getAttribute("name"));
								NVModel.addElement(element);
								// The id must be set before the lookups below, because categories
								// and groups are found by element id.
								if((el.getAttribute("id") != null) && (el.getAttribute("id").length() > 0)) element.setId(Integer.parseInt(el.getAttribute("id")));
								ArrayList<Category> cats_list = NVModel.getCategoriesByElementId(element.getId());
								for(Iterator<Category> itrc = cats_list.iterator(); itrc.hasNext();){
									Category cat = itrc.next();
									cat.addElement(element);
								}
								if((el.getAttribute("extType") != null) && (el.getAttribute("extType").length()>0)){
									for(String cat_name:el.getAttribute("extType").split(",")){
										if((cat_name != null) && (cat_name.length()>0)){
											Category cat = NVModel.getCategory(cat_name);
											// Extra categories from extType, e.g.
											// "Lights,Outdoor", are added only if not already
											// linked by id and not already holding the element, so
											// none gets it twice.
											if((element!=null) && (cat != null) && (cats_list.indexOf(cat)<0) && (!cat.getElements().contains(element))) cat.addElement(element);											
										}
									}
								}
								// Group linking follows the same two steps: by id first, then by
								// the comma-separated groups attribute with the same duplicate
								// checks.
								ArrayList<Group> grps_list = NVModel.getGroupsByElementId(element.getId());
								for(Iterator<Group> itrg = grps_list.iterator(); itrg.hasNext();){
									Group grp = itrg.next();
									grp.addElement(element);
								}
								if((el.getAttribute("groups") != null) && (el.getAttribute("groups").length() > 0)){
									for(String grp_name:el.getAttribute("groups").split(",")){
										if((grp_name != null) && (grp_name.length()>0)){
											Group grp = NVModel.getGroup(grp_name);
											if((element!=null) && (grp != null) && (grps_list.indexOf(grp)<0) && (!grp.getElements().contains(element))) grp.addElement(element);											
										}
									}
								}
								
								// Any ISwitch is cast to Switch to set its source.
								if((element instanceof ISwitch)&&(el.getAttribute("src") != null) && (el.getAttribute("src").length() > 0)) ((Switch)element).setSource(el.getAttribute("src"));								

								if(element instanceof Blind){
									// Parsing is case-insensitive; any value other than "true"
									// gives false.
									if(el.getAttribute("invertLogic") != null) ((Blind)element).setInvertedLogic(Boolean.parseBoolean(el.getAttribute("invertLogic").toLowerCase()));
								} else if(element instanceof Logic){
									if(el.getAttribute("event") != null) ((Logic)element).setEvent(el.getAttribute("event"));
									if(el.getAttribute("action") != null) ((Logic)element).setAction(el.getAttribute("action"));
								} else if(element instanceof Thermostat){
									if((el.getAttribute("min") != null) && (el.getAttribute("min").length() > 0)) ((Thermostat)element).setMin(Float.parseFloat(el.getAttribute("min")));
									if((el.getAttribute("max") != null) && (el.getAttribute("max").length() > 0)) ((Thermostat)element).setMax(Float.parseFloat(el.getAttribute("max")));
								} else if(element instanceof IPCam){
									if(el.getAttribute("src") != null) ((IPCam)element).setSource(el.getAttribute("src"));
									// The size is set only when both size_x and size_y are
									// present.
									if((el.getAttribute("size_x") != null) && (el.getAttribute("size_x").length()>0) && (el.getAttribute("size_y") != null) && (el.getAttribute("size_y").length()>0)) ((IPCam)element).setSize(new Point(Integer.parseInt(el.getAttribute("size_x")), Integer.parseInt(el.getAttribute("size_y"))));
								}
								
								NodeList nodes2 = el.getChildNodes();
								for(int n2=0; n2<nodes2.getLength(); n2++){
									if(nodes2.item(n2).getNodeType() == Node.ELEMENT_NODE){
										Element el2 = (Element)nodes2.item(n2);
										if(el2.getNodeName().equals("Images")){
											// An Images child replaces every image the element
											// already has.
											element.clearImages();
											NodeList nodes3 = el2.getChildNodes();
											for(int n3=0; n3<nodes3.getLength(); n3++){
												if(nodes3.item(n3).getNodeType() == Node.ELEMENT_NODE) {
													Element el3 = (Element)nodes3.item(n3);
													if((el3.getNodeName() != null) && (el3.getNodeName().equals("Image"))){
														if((el3.getAttribute("src") != null) && (el3.getAttribute("src").length()>0)){
										        			// The src is looked up as a drawable; if none is
										        			// found, a fallback drawable is tried. The name
										        			// before the first dot is added whenever either
										        			// lookup succeeds, e.g. "lamp_on.png" adds
										        			// "lamp_on".
										        			int resId = NexoVision.getContext().getResources().getIdentifier("drawable/" + el3.getAttribute("src"), null, NexoVision.getContext().getPackageName());
										        			if(resId<=0) resId = NexoVision.getContext().getResources().getIdentifier("drawable/i_1_3d_unknown", null, NexoVision.getContext().getPackageName());
										        			if(resId>0){
										        				element.addImage(el3.getAttribute("src").split("\\.")[0]);
										        			}									
														}
													}
												}
											}
										}
									}
								}
								
								if((NVModel.getCategoriesByElementId(element.getId()).size()<0) && (NVModel.getGroupsByElementId(element.getId()).size()<0)) NVModel.removeElement(element);
							} 
						} 
					}
				}
				// Runs once, after every element has been read and linked.
				NVModel.fixModel();
			} catch (ParserConfigurationException e){
				// On these errors the stack trace is printed, fixModel is skipped and the model
				// stays as far as it got.
				e.printStackTrace();
			} catch (SAXException e){
				e.printStackTrace();
			} catch (IOException e){
				e.printStackTrace();
			}
		} else {
			// Only retry once the empty project file has been created
			if(newProject(file)) parse(file);
		}
	}
	
	/**
	 * A missing file is created first; if creation throws, the trace is printed and nothing is
	 * written.
	 */
	public static void write(String file){
		File f = new File(file);
		if(f.exists()){
			XMLProjectWriter.write(file);
		} else {
			try {
				f.createNewFile();
				XMLProjectWriter.write(file);
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
	}
	
	/**
	 * Returns true only when the file did not exist and both creating it and writing the empty
	 * project succeeded; an existing file gives false.
	 */
	public static boolean newProject(String file){
		File f = new File(file);
		if(!f.exists()){
			try {
				f.createNewFile();
				XMLProjectWriter.createEmpty(file);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Returns the names, without ".xml", of the files in the folder set by
	 * "pref_systemprojectspath" that pass XMLFileFilter. When asked, it leaves out the project now
	 * loaded. The list is empty if the folder does not exist.
	 */
	public static ArrayList<String> getProjectsList(boolean exclude_loaded_project){
		File f1 = new File(NexoVision.sharedPrefs.getString("pref_systemprojectspath", NexoVision.getContext().getString(R.string.PreferencesActivity_GlobalCat_ProjectsPath_DefaultPath))+File.separator);
		ArrayList<String> FL = new ArrayList<String>();
		if(f1.exists()){
			File Filelist[] = f1.listFiles(new XMLFileFilter());
			for(int i=0; i<Filelist.length; i++) {
				// Splits on ".xml", e.g. "home.xml" gives "home"; a name with ".xml" earlier is
				// cut at that point.
				String tmpstr = Filelist[i].getName().split("\\.xml")[0];
				if(tmpstr!=null){
					if(exclude_loaded_project){
						// Compares the full path built from the same preference, e.g.
						// defaultProject "/p/home.xml" excludes "home"; with no default project
						// nothing is excluded.
						if((NexoVision.defaultProject==null) || (!NexoVision.defaultProject.equals(NexoVision.sharedPrefs.getString("pref_systemprojectspath", NexoVision.getContext().getString(R.string.PreferencesActivity_GlobalCat_ProjectsPath_DefaultPath))+File.separator+tmpstr+".xml"))){
							FL.add(tmpstr);
						}
					} else {
						FL.add(tmpstr);
					}
				}
			}
		}
		return FL;
	}	

}
