/*
 * Holds display and startup settings with a loaded XMLProject as public fields; the constructor
 * sets only defaultProject, to null.
 */
package eu.brirevel.android.nexovision.ui;

import eu.brirevel.android.nexovision.misc.XMLProject;

public class ConfigWrapper {
    public int theme;
    public int wallpaperAlpha;
    public int numOfColumns;
    public float fontSize;
    public int iconSize;
    public int defaultLayout;
    public String defaultProject;
    public XMLProject XMLPro;

    public ConfigWrapper () {
        defaultProject = null;
    }
}
