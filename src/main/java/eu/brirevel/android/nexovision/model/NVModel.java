/*
 * Holds the element model in static fields: elements keyed by name, lists of groups and
 * categories, the known type strings and the background settings. Type strings, in their current,
 * legacy (*_OLD) and *_group spellings, are mapped here to element classes, display names, default
 * categories and state lists. Groups and categories refer to elements by id through their order
 * lists, so the id lookups scan those lists and the element map. fixModel brings the three stores
 * into line: it gives ids to elements without one, files uncategorized elements under automation,
 * and drops dangling ids and empty categories. toXML writes categories, groups and the elements
 * they reference.
 */
package eu.brirevel.android.nexovision.model;

import android.content.Context;
import android.util.Log;

import eu.brirevel.android.nexovision.ui.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

/**
 * Static store of elements, groups and categories.
 */
public class NVModel {


    /**
     * Category keys for _categories_data and for the title map in getCategoryTitleByName. They are
     * public and not final, but the keys of _categories_data are fixed when the class loads, so
     * reassigning one later makes it miss in that table.
     */
    public static String CATEGORY_AUTOMATION = "automation";
    public static String CATEGORY_ALARM = "alarm";
    public static String CATEGORY_GATES = "gates";
    public static String CATEGORY_SENSORS = "sensors";
    public static String CATEGORY_CLIMATE = "climate";
    public static String CATEGORY_MULTIMEDIA = "multimedia";
    public static String CATEGORY_LIGHT = "light";
    public static String CATEGORY_BLINDS = "blinds";
    public static String CATEGORY_THERMOMETERS = "thermometers";
    public static String CATEGORY_CAMERAS = "cameras";

    /**
     * Current type strings. newElement, getElementStates, getElementStateNames and
     * getElementTypeName match them exactly, and the static block further down copies them into
     * _types in this order.
     */
    public static String EL_TYPE_OUTPUT = "output";
    public static String EL_TYPE_ANALOGOUTPUT = "analogoutput";
    public static String EL_TYPE_LIGHT = "light";
    public static String EL_TYPE_DIMMER = "dimmer";
    public static String EL_TYPE_RGBW = "rgbw";
    public static String EL_TYPE_BLIND = "blind";
    public static String EL_TYPE_PARTITION = "partition";
    public static String EL_TYPE_SENSOR = "sensor";
    public static String EL_TYPE_ANALOGSENSOR = "analogsensor";
    public static String EL_TYPE_THERMOMETER = "thermometer";
    public static String EL_TYPE_THERMOSTAT = "thermostat";
    public static String EL_TYPE_LOGIC = "logic";
    public static String EL_TYPE_CAMERA = "camera";
    public static String EL_TYPE_VIDEOPHONE = "videophone";

    /**
     * Group variants. newElement and getElementTypeName accept them, but getElementStates,
     * getElementStateNames and getElementDefaultCategoryByType return null for them. There is no
     * group string for dimmer, sensor, analog sensor, logic, camera or videophone.
     */
    public static String EL_TYPE_OUTPUT_GROUP = "output_group";
    public static String EL_TYPE_ANALOGOUTPUT_GROUP = "analogoutput_group";
    public static String EL_TYPE_LIGHT_GROUP = "light_group";
    public static String EL_TYPE_RGBW_GROUP = "rgbw_group";
    public static String EL_TYPE_BLIND_GROUP = "blind_group";
    public static String EL_TYPE_PARTITION_GROUP = "partition_group";
    public static String EL_TYPE_THERMOMETER_GROUP = "thermometer_group";
    public static String EL_TYPE_THERMOSTAT_GROUP = "thermostat_group";

    static {
        // These assign fields that are declared further down. Java allows a plain assignment
        // before the declaration and runs static initializers in textual order. The later
        // declarations carry no initializer, so these values stay; adding "= null" there would
        // wipe them. Only newElement compares against these legacy strings.
        EL_TYPE_OUTPUT_OLD = "Wyjście";
        EL_TYPE_ANALOGOUTPUT_OLD = "Wyjście analogowe";
        EL_TYPE_DIMMER_OLD = "Ściemniacz";
        EL_TYPE_RGBW_OLD = "RGBW";
        EL_TYPE_BLIND_OLD = "Roleta";
        EL_TYPE_PARTITION_OLD = "Partycja";
        EL_TYPE_SENSOR_OLD = "Czujka";
        EL_TYPE_ANALOGSENSOR_OLD = "Czujka analogowa";
        EL_TYPE_THERMOMETER_OLD = "Termometr";
        EL_TYPE_THERMOSTAT_OLD = "Termostat";
        EL_TYPE_LOGIC_OLD = "Logika";
    }

    public static String EL_TYPE_OUTPUT_OLD;
    public static String EL_TYPE_ANALOGOUTPUT_OLD;
    public static String EL_TYPE_DIMMER_OLD;
    public static String EL_TYPE_RGBW_OLD;
    public static String EL_TYPE_BLIND_OLD;
    public static String EL_TYPE_PARTITION_OLD;
    public static String EL_TYPE_SENSOR_OLD;
    public static String EL_TYPE_ANALOGSENSOR_OLD;
    public static String EL_TYPE_THERMOMETER_OLD;
    public static String EL_TYPE_THERMOSTAT_OLD;
    public static String EL_TYPE_LOGIC_OLD;

    /**
     * Maps a type string, its legacy *_OLD spelling, or its *_group variant to a new element of
     * the matching class. Group types build the same class as the single type. Light, camera and
     * videophone have no legacy spelling, and an unmatched type yields null. A null type throws.
     */
    public static IElement newElement(String type) {
        // Logs every call at error level under the tag "NVModel", unmatched types included.
        Log.e("NVModel", "newElement(): " + type);
        // The chained conditional tests top to bottom and the first match wins. equals is
        // case-sensitive, so legacy "RGBW" and current "rgbw" need separate checks. A dimmer_group
        // string would fall through to null.
        return type.equals(EL_TYPE_OUTPUT_OLD) || type.equals(EL_TYPE_OUTPUT) || type.equals(EL_TYPE_OUTPUT_GROUP) ? new Output()
                : type.equals(EL_TYPE_ANALOGOUTPUT_OLD) || type.equals(EL_TYPE_ANALOGOUTPUT) || type.equals(EL_TYPE_ANALOGOUTPUT_GROUP) ? new AnalogOutput()
                : type.equals(EL_TYPE_LIGHT) || type.equals(EL_TYPE_LIGHT_GROUP) ? new Light()
                : type.equals(EL_TYPE_DIMMER_OLD) || type.equals(EL_TYPE_DIMMER) ? new Dimmer()
                : type.equals(EL_TYPE_RGBW_OLD) || type.equals(EL_TYPE_RGBW) || type.equals(EL_TYPE_RGBW_GROUP) ? new RGBW()
                : type.equals(EL_TYPE_BLIND_OLD) || type.equals(EL_TYPE_BLIND) || type.equals(EL_TYPE_BLIND_GROUP) ? new Blind()
                : type.equals(EL_TYPE_THERMOSTAT_OLD) || type.equals(EL_TYPE_THERMOSTAT) || type.equals(EL_TYPE_THERMOSTAT_GROUP) ? new Thermostat()
                : type.equals(EL_TYPE_THERMOMETER_OLD) || type.equals(EL_TYPE_THERMOMETER) || type.equals(EL_TYPE_THERMOMETER_GROUP) ? new Thermometer()
                : type.equals(EL_TYPE_SENSOR_OLD) || type.equals(EL_TYPE_SENSOR) ? new Sensor()
                : type.equals(EL_TYPE_ANALOGSENSOR_OLD) || type.equals(EL_TYPE_ANALOGSENSOR) ? new AnalogSensor()
                : type.equals(EL_TYPE_PARTITION_OLD) || type.equals(EL_TYPE_PARTITION) || type.equals(EL_TYPE_PARTITION_GROUP) ? new Partition()
                : type.equals(EL_TYPE_LOGIC_OLD) || type.equals(EL_TYPE_LOGIC) ? new Logic()
                : type.equals(EL_TYPE_CAMERA) ? new IPCam()
                : type.equals(EL_TYPE_VIDEOPHONE) ? new VidIP()
                : null;
    }

    /**
     * No method in this class reads, writes or resets these two fields.
     */
    public static IElement CURR_ELEMENT = null;
    public static ArrayList<IElement> CURR_ELEMENTS = null;

    /**
     * Each value is a two-slot array: [0] is the icon drawable id and [1] is the background
     * drawable id, read by getIconByCategoryName and getBackgroundByCategoryName. The TreeMap
     * keeps keys in string order, and that order is the order of getCategoriesNames and
     * getCategoriesTitles.
     */
    private static TreeMap<String, Object[]> _categories_data;

    static {
        _categories_data = new TreeMap<>();
        _categories_data.put(CATEGORY_AUTOMATION, new Object[]{
                R.drawable.i_typy_3d_automatyka,
                R.drawable.bg_typy_3d_automatyka
        });
        _categories_data.put(CATEGORY_ALARM, new Object[]{
                R.drawable.i_typy_3d_alarm,
                R.drawable.bg_typy_3d_alarm
        });
        _categories_data.put(CATEGORY_GATES, new Object[]{
                R.drawable.i_typy_3d_bramy,
                R.drawable.bg_typy_3d_bramy
        });
        _categories_data.put(CATEGORY_SENSORS, new Object[]{
                R.drawable.i_typy_3d_czujki,
                R.drawable.bg_typy_3d_czujki
        });
        _categories_data.put(CATEGORY_CLIMATE, new Object[]{
                R.drawable.i_typy_3d_klimatyzacja,
                R.drawable.bg_typy_3d_klimatyzacja
        });
        _categories_data.put(CATEGORY_MULTIMEDIA, new Object[]{
                R.drawable.i_typy_3d_multimedia,
                R.drawable.bg_typy_3d_multimedia
        });
        _categories_data.put(CATEGORY_LIGHT, new Object[]{
                R.drawable.i_typy_3d_oswietlenie,
                R.drawable.bg_typy_3d_oswietlenie
        });
        _categories_data.put(CATEGORY_BLINDS, new Object[]{
                R.drawable.i_typy_3d_rolety,
                R.drawable.bg_typy_3d_rolety
        });
        _categories_data.put(CATEGORY_THERMOMETERS, new Object[]{
                R.drawable.i_typy_3d_termometry,
                R.drawable.bg_typy_3d_termometry
        });
        // Cameras reuse the alarm icon and background.
        _categories_data.put(CATEGORY_CAMERAS, new Object[]{
                R.drawable.i_typy_3d_alarm,
                R.drawable.bg_typy_3d_alarm
        });
    }

    private static ArrayList<Group> _groups;

    /**
     * Keyed by element name, so two elements with the same name cannot both be stored. Groups and
     * categories hold ids, not names.
     */
    private static TreeMap<String, IElement> _elements;


    /**
     * Initialized at its declaration, which comes before the static block that fills it, so the
     * list already exists when the adds run.
     */
    private static ArrayList<String> _types = new ArrayList<String>();

    private static ArrayList<Category> _categories;


    public enum BACKGROUND_MODES {SINGLE, MULTI}

    /**
     * Starts as SINGLE. Changing the mode only stores it and leaves both the single and the multi
     * background slots as they are.
     */
    private static BACKGROUND_MODES BACKGROUND_MODE = BACKGROUND_MODES.SINGLE;

    private static String SINGLEBACKGROUND = null;

    /**
     * Multi-mode backgrounds per screen. They stay null until their setters run.
     */
    private static String MULTIBACKGROUND_AllSwitches = null;
    private static String MULTIBACKGROUND_Groups = null;
    private static String MULTIBACKGROUND_Types = null;

    static {
        /**
         * Initialize elem types
         */
        _types.add(EL_TYPE_OUTPUT);
        _types.add(EL_TYPE_ANALOGOUTPUT);
        _types.add(EL_TYPE_LIGHT);
        _types.add(EL_TYPE_DIMMER);
        _types.add(EL_TYPE_RGBW);
        _types.add(EL_TYPE_BLIND);
        _types.add(EL_TYPE_PARTITION);
        _types.add(EL_TYPE_SENSOR);
        _types.add(EL_TYPE_ANALOGSENSOR);
        _types.add(EL_TYPE_THERMOMETER);
        _types.add(EL_TYPE_THERMOSTAT);
        _types.add(EL_TYPE_LOGIC);
        _types.add(EL_TYPE_CAMERA);
        _types.add(EL_TYPE_VIDEOPHONE);

        // The groups, elements and categories stores all start empty here. setGroups and
        // setCategories can later replace the list objects.
        _groups = new ArrayList<Group>();

        _elements = new TreeMap<String, IElement>();

        _categories = new ArrayList<Category>();
    }


    //***************************
    //************* ELEMENTY
    //***************************

    public static void addElement(IElement el) {
        // An element with an existing name replaces the stored one without notice, even if its id
        // differs.
        _elements.put(el.getName(), el);
    }

    public static IElement getElement(String name) {
        return _elements.get(name);
    }

    public static IElement getElementById(Integer id) {
        // Scans a fresh snapshot in name order and returns the first element whose id matches, or
        // null.
        for (IElement el : getElementsList())
            if (el.getId() == id)
                return el;
        return null;
    }

    public static TreeMap<String, IElement> getElementsMap() {
        // Returns the live map, so changes made through it change the store.
        return _elements;
    }

    public static ArrayList<IElement> getElementsList() {
        // Builds a new list on each call, in name order. Callers may therefore add or remove
        // elements while iterating it.
        return new ArrayList<IElement>(_elements.values());
    }

    public static ArrayList<String> getElementNamesList() {
        // Names come out in the map's sorted key order.
        ArrayList<String> el_names = new ArrayList<String>();
        for (IElement el : getElementsList()) {
            el_names.add(el.getName());
        }
        return el_names;
    }

    public static IElement removeElement(String name) {
        // An unknown name leaves el null, and the getId call then throws. This overload detaches
        // the element from groups only. Categories keep its id until fixModel prunes it.
        IElement el = _elements.get(name);

        for (Group grp: getGroupsByElementId(el.getId())) {
            grp.remElement(el);
        }

        return _elements.remove(name);
    }

    public static IElement removeElement(IElement el)
    {
        // Detaches from every group and every category that lists the id before removing from the
        // map, so no order list keeps it.
        for (Group grp: getGroupsByElementId(el.getId())) {
            grp.remElement(el);
        }
        for (Category cat: getCategoriesByElementId(el.getId())) {
            cat.remElement(el);
        }
        // Returns null if no element is stored under that name.
        return _elements.remove(el.getName());
    }

    public static void clearElements() {
        // Groups and categories keep their ids, which now point nowhere until fixModel drops them.
        _elements.clear();
    }

    public static void setElementTypes(ArrayList<String> types) {
        // Replaces the list reference. getElementTypes and getElementTypeNames then follow the new
        // list.
        _types = types;
    }

    public static ArrayList<String> getElementTypes() {
        // Returns the live list, not a copy.
        return _types;
    }

    public static ArrayList<IElement> getElementsByType(String type) {
        ArrayList<IElement> els = new ArrayList<IElement>();
        for (IElement el : getElementsList()) {
            // Elements with a null type are skipped. The comparison is exact, so an element typed
            // with a legacy spelling does not match the current string.
            if (el.getType() != null)
                if (el.getType().equals(type)) {
                    els.add(el);
                }
        }

        return els;
    }

    public static String getElementTypeName(Context context, String type) {

        // Rebuilt and resolved from resources on every call. Legacy spellings and unknown types
        // return null.
        TreeMap<String, String> types = new TreeMap<String, String>();
        types.put(EL_TYPE_OUTPUT, context.getString(R.string.ResourceTypeName_Output));
        types.put(EL_TYPE_ANALOGOUTPUT, context.getString(R.string.ResourceTypeName_AnalogOutput));
        types.put(EL_TYPE_LIGHT, context.getString(R.string.ResourceTypeName_Light));
        types.put(EL_TYPE_DIMMER, context.getString(R.string.ResourceTypeName_Dimmer));
        types.put(EL_TYPE_RGBW, context.getString(R.string.ResourceTypeName_RGBW));
        types.put(EL_TYPE_BLIND, context.getString(R.string.ResourceTypeName_Blind));
        types.put(EL_TYPE_PARTITION, context.getString(R.string.ResourceTypeName_Partition));
        types.put(EL_TYPE_SENSOR, context.getString(R.string.ResourceTypeName_Sensor));
        types.put(EL_TYPE_ANALOGSENSOR, context.getString(R.string.ResourceTypeName_AnalogSensor));
        types.put(EL_TYPE_THERMOMETER, context.getString(R.string.ResourceTypeName_Termometer));
        types.put(EL_TYPE_THERMOSTAT, context.getString(R.string.ResourceTypeName_Thermostat));
        types.put(EL_TYPE_LOGIC, context.getString(R.string.ResourceTypeName_Logic));
        types.put(EL_TYPE_CAMERA, context.getString(R.string.ResourceTypeName_Camera));
        types.put(EL_TYPE_VIDEOPHONE, context.getString(R.string.ResourceTypeName_Videophone));

        types.put(EL_TYPE_OUTPUT_GROUP, context.getString(R.string.ResourceTypeName_Output_Group));
        types.put(EL_TYPE_ANALOGOUTPUT_GROUP, context.getString(R.string.ResourceTypeName_AnalogOutput_Group));
        types.put(EL_TYPE_LIGHT_GROUP, context.getString(R.string.ResourceTypeName_Light_Group));
        types.put(EL_TYPE_RGBW_GROUP, context.getString(R.string.ResourceTypeName_RGBW_Group));
        types.put(EL_TYPE_BLIND_GROUP, context.getString(R.string.ResourceTypeName_Blind_Group));
        types.put(EL_TYPE_PARTITION_GROUP, context.getString(R.string.ResourceTypeName_Partition_Group));
        types.put(EL_TYPE_THERMOMETER_GROUP, context.getString(R.string.ResourceTypeName_Termometer_Group));
        types.put(EL_TYPE_THERMOSTAT_GROUP, context.getString(R.string.ResourceTypeName_Thermostat_Group));

        return types.get(type);
    }

    public static String getCategoryTitleByName(Context context, String type) {

        // Rebuilt on every call. An unknown category name returns null.
        TreeMap<String, String> types = new TreeMap<String, String>();
        types.put(CATEGORY_AUTOMATION, context.getString(R.string.ResourceExtTypeName_Automation));
        types.put(CATEGORY_ALARM, context.getString(R.string.ResourceExtTypeName_Alarm));
        types.put(CATEGORY_GATES, context.getString(R.string.ResourceExtTypeName_Gates));
        types.put(CATEGORY_SENSORS, context.getString(R.string.ResourceExtTypeName_Sensors));
        types.put(CATEGORY_CLIMATE, context.getString(R.string.ResourceExtTypeName_Climate));
        types.put(CATEGORY_MULTIMEDIA, context.getString(R.string.ResourceExtTypeName_Multimedia));
        types.put(CATEGORY_LIGHT, context.getString(R.string.ResourceExtTypeName_Light));
        types.put(CATEGORY_BLINDS, context.getString(R.string.ResourceExtTypeName_Blinds));
        types.put(CATEGORY_THERMOMETERS, context.getString(R.string.ResourceExtTypeName_Thermometers));
        types.put(CATEGORY_CAMERAS, context.getString(R.string.ResourceExtTypeName_Cameras));

        return types.get(type);
    }

    public static ArrayList<String> getElementTypeNames(Context context) {
        ArrayList<String> names = new ArrayList<String>();

        // The result is parallel to getElementTypes. A type without a mapping contributes a null
        // entry.
        for (String type : getElementTypes()) {
            names.add(getElementTypeName(context, type));
        }

        return names;
    }

    /**
     * Only single element types have a default category here. Group types and legacy names yield
     * null.
     */
    public static String getElementDefaultCategoryByType(String type) {
        TreeMap<String, String> types = new TreeMap<String, String>();
        types.put(EL_TYPE_OUTPUT, CATEGORY_AUTOMATION);
        types.put(EL_TYPE_ANALOGOUTPUT, CATEGORY_AUTOMATION);
        types.put(EL_TYPE_LIGHT, CATEGORY_LIGHT);
        types.put(EL_TYPE_DIMMER, CATEGORY_LIGHT);
        types.put(EL_TYPE_RGBW, CATEGORY_LIGHT);
        types.put(EL_TYPE_BLIND, CATEGORY_BLINDS);
        types.put(EL_TYPE_PARTITION, CATEGORY_ALARM);
        types.put(EL_TYPE_SENSOR, CATEGORY_SENSORS);
        types.put(EL_TYPE_ANALOGSENSOR, CATEGORY_SENSORS);
        types.put(EL_TYPE_THERMOMETER, CATEGORY_THERMOMETERS);
        types.put(EL_TYPE_THERMOSTAT, CATEGORY_CLIMATE);
        types.put(EL_TYPE_LOGIC, CATEGORY_AUTOMATION);
        types.put(EL_TYPE_CAMERA, CATEGORY_CAMERAS);
        types.put(EL_TYPE_VIDEOPHONE, CATEGORY_CAMERAS);

        return types.get(type);
    }

    public static ArrayList<Integer> getElementStates(String type) {
        // A null type throws at equals. Only current single types map to a list; legacy and group
        // strings return null.
        return type.equals(EL_TYPE_OUTPUT) ? Output.getStatesList()
                : type.equals(EL_TYPE_ANALOGOUTPUT) ? AnalogOutput.getStatesList()
                : type.equals(EL_TYPE_LIGHT) ? Light.getStatesList()
                : type.equals(EL_TYPE_DIMMER) ? Dimmer.getStatesList()
                : type.equals(EL_TYPE_RGBW) ? RGBW.getStatesList()
                : type.equals(EL_TYPE_BLIND) ? Blind.getStatesList()
                : type.equals(EL_TYPE_PARTITION) ? Partition.getStatesList()
                : type.equals(EL_TYPE_SENSOR) ? Sensor.getStatesList()
                : type.equals(EL_TYPE_ANALOGSENSOR) ? AnalogSensor.getStatesList()
                : type.equals(EL_TYPE_THERMOMETER) ? Thermometer.getStatesList()
                : type.equals(EL_TYPE_THERMOSTAT) ? Thermostat.getStatesList()
                : type.equals(EL_TYPE_LOGIC) ? Logic.getStatesList()
                : type.equals(EL_TYPE_CAMERA) ? IPCam.getStatesList()
                : type.equals(EL_TYPE_VIDEOPHONE) ? VidIP.getStatesList()
                : null;
    }

    public static ArrayList<Integer> getElementStateNames(String type) {

        TreeMap<Integer, Integer> map = null;

        // Picks the same class as getElementStates so the two lists line up.
        if (type.equals(EL_TYPE_OUTPUT))
            map = Output.getStatesMap();
        else if (type.equals(EL_TYPE_ANALOGOUTPUT))
            map = AnalogOutput.getStatesMap();
        else if (type.equals(EL_TYPE_LIGHT))
            map = Light.getStatesMap();
        else if (type.equals(EL_TYPE_DIMMER))
            map = Dimmer.getStatesMap();
        else if (type.equals(EL_TYPE_RGBW))
            map = RGBW.getStatesMap();
        else if (type.equals(EL_TYPE_BLIND))
            map = Blind.getStatesMap();
        else if (type.equals(EL_TYPE_PARTITION))
            map = Partition.getStatesMap();
        else if (type.equals(EL_TYPE_SENSOR))
            map = Sensor.getStatesMap();
        else if (type.equals(EL_TYPE_ANALOGSENSOR))
            map = AnalogSensor.getStatesMap();
        else if (type.equals(EL_TYPE_THERMOMETER))
            map = Thermometer.getStatesMap();
        else if (type.equals(EL_TYPE_THERMOSTAT))
            map = Thermostat.getStatesMap();
        else if (type.equals(EL_TYPE_LOGIC))
            map = Logic.getStatesMap();
        else if (type.equals(EL_TYPE_CAMERA))
            map = IPCam.getStatesMap();
        else if (type.equals(EL_TYPE_VIDEOPHONE))
            map = VidIP.getStatesMap();


        ArrayList<Integer> names = new ArrayList<Integer>();
        ArrayList<Integer> states = getElementStates(type);
        // Returns null unless both the list and the map exist for the type.
        if (states != null && map != null) {
            // Each state is replaced by the Integer its class maps it to. For example, states [a,
            // b] give [map.get(a), map.get(b)]. A state missing from the map adds null, which
            // keeps positions parallel.
            for (Integer state : states)
                names.add(map.get(state));
            return names;
        }
        return null;
    }

    //****************************
    //************* GRUPY
    //****************************

    public static void addGroup(Group grp) {
        // No duplicate or null check, so one name can appear twice. getGroup then returns the
        // earlier entry.
        _groups.add(grp);
    }

    public static void setGroups(ArrayList<Group> grps) {
        // Replaces the list reference. Passing null would make the count, names, lookup-by-id and
        // remove methods throw; getGroup checks for it.
        _groups = grps;
    }

    public static Group getGroup(String name) {
        // Tolerates a null list, a null name and null entries. Returns the first group whose name
        // matches.
        if (_groups != null && !_groups.isEmpty() && name != null) {
            for (Group grp : _groups) {
                if (grp != null && grp.getName() != null && grp.getName().equals(name)) {
                    return grp;
                }
            }
        }

        return null;
    }

    public static ArrayList<Group> getGroups() {
        return _groups;
    }

    public static int getGroupsCount() {
        int count = 0;
        // Null entries are not counted, so the count can be lower than the list size.
        for (Group grp : _groups) {
            if (grp != null)
                count++;
        }

        return count;
    }

    public static ArrayList<String> getGroupsNames() {
        ArrayList<String> grp_names = new ArrayList<String>();

        for (Group grp : _groups) {
            // A group whose name is null still adds a null entry.
            if (grp != null)
                grp_names.add(grp.getName());
        }

        return grp_names;
    }

    public static ArrayList<Group> getGroupsByElementId(int id) {
        ArrayList<Group> grps = new ArrayList<Group>();

        for (Group grp : _groups) {
            if (grp != null && grp.getElements() != null) {
                // Membership is decided by the id in the group's order list. The int is boxed and
                // compared with equals.
                if (grp.getOrder().contains(id)) {
                    grps.add(grp);
                }
            }
        }

        return grps;
    }

    public static Group removeGroup(String name) {

        for (Group grp : _groups) {
            // A stored group with a null name throws here.
            if (grp != null && grp.getName().equals(name)) {
                // The method returns right after the removal and never resumes the for-each, so
                // the list change cannot trip the iterator. Taking the group out first also keeps
                // getGroupsByElementId from finding it, so removeElement never detaches elements
                // from this group while its elements are being iterated.
                if (_groups.remove(grp)) {
                    // Every member is deleted from the whole model, including from other groups
                    // and from categories, not just unlinked.
                    for (IElement el : grp.getElements()) {
                        removeElement(el);
                    }
                    return grp;
                }
            }
        }

        return null;
    }

    public static void renameGroup(Group grp, String new_name) {
        if (grp != null) {
            // No uniqueness check. Other stores refer to groups by object, not by name, so nothing
            // else is updated.
            grp.setName(new_name);
        }
    }

    public static void clearGroups() {
        // Only the group list is cleared. Elements stay in the map.
        _groups.clear();
    }

    //**************************
    //************* MULTI MODE
    //**************************
    public static void setAllSWsBackground(String background) {
        // Backgrounds are kept as plain strings. No method here checks or resolves them.
        MULTIBACKGROUND_AllSwitches = background;
    }

    public static String getAllSWsBackground() {
        return MULTIBACKGROUND_AllSwitches;
    }

    public static void setGroupsBackground(String background) {
        MULTIBACKGROUND_Groups = background;
    }

    public static String getGroupsBackground() {
        return MULTIBACKGROUND_Groups;
    }

    public static void setTypesBackground(String background) {
        MULTIBACKGROUND_Types = background;
    }

    public static String getTypesBackground() {
        return MULTIBACKGROUND_Types;
    }


    //**************************
    //********** SINGLE MODE
    //**************************
    public static void setSingleBackground(String background) {
        SINGLEBACKGROUND = background;
    }

    public static String getSingleBackground() {
        return SINGLEBACKGROUND;
    }


    //**************************
    //************* BACKGROUND
    //**************************

    public static void setBackgroundMode(BACKGROUND_MODES mode) {
        BACKGROUND_MODE = mode;
    }

    public static BACKGROUND_MODES getBackgroundMode() {
        return BACKGROUND_MODE;
    }


    public static int findFirstFreeElementId() {
        // Collects every stored id, including negative ones and duplicates.
        ArrayList<Integer> usedIDs = new ArrayList<Integer>();
        for (IElement el : _elements.values()) {
            usedIDs.add(el.getId());
        }
        Collections.sort(usedIDs);
        int i;
        for (i = 0; i < usedIDs.size(); i++) {
            // After sorting, the first position whose id jumps past i+1 is a gap. For [1,2,4]: at
            // i=0, 0>0 fails; at i=1, 1>1 fails; at i=2, 3>2 holds, so it returns 3. For [3] it
            // returns 1 straight away.
            if (usedIDs.get(i)-1 > i)
                return i+1;
        }
        // With no gap the next id after the list length comes back: an empty map gives 1 and
        // [1,2,3] gives 4. Ids below 1 or duplicates take up slots, so [-1,1] gives 3.
        return i+1;
    }
    /**
     *
     * KATEGORIE GRUP
     *
     */

    public static void addCategory(Category cat) {
        // No duplicate or null check. getCategory returns the earliest match by name.
        _categories.add(cat);
    }

    public static void setCategories(ArrayList<Category> cats) {
        // Replaces the list reference. fixModel uses this, so a list obtained earlier from
        // getCategories stops reflecting the store.
        _categories = cats;
    }

    public static Category getCategory(String name) {
        // Tolerates a null list, a null name and null entries, like getGroup.
        if (_categories != null && !_categories.isEmpty() && name != null) {
            for (Category cat : _categories) {
                if (cat != null && cat.getName() != null && cat.getName().equals(name)) {
                    return cat;
                }
            }
        }

        return null;
    }

    public static ArrayList<Category> getCategories() {
        return _categories;
    }

    public static int getCategoriesCount() {

        int count = 0;
        for (Category cat : _categories) {
            if (cat != null)
                count++;
        }

        return count;
    }

    public static ArrayList<String> getCategoriesNames() {

        ArrayList<String> cat_names = new ArrayList<String>();
        // Reads the fixed table of known categories, not _categories, so it lists every known name
        // in sorted order whether or not a category object exists.
        for (String cat : _categories_data.keySet()) {
            if (cat != null)
                cat_names.add(cat);
        }

        return cat_names;
    }

    public static ArrayList<String> getCategoriesTitles(Context context) {

        ArrayList<String> cat_names = new ArrayList<String>();
        for (String cat : _categories_data.keySet()) {
            // Parallel to getCategoriesNames, in the same sorted order.
            if (cat != null)
                cat_names.add(getCategoryTitleByName(context, cat));
        }

        return cat_names;
    }

    public static ArrayList<Category> getUsedCategories() {

        ArrayList<Category> _usedCategories = new ArrayList<Category>();

        for (Category cat : _categories) {
            // Unlike the other category loops, this one has no null check, so every entry must be
            // non-null and have a non-null element list.
            if (cat.getElements().size() > 0) {
                _usedCategories.add(cat);
            }
        }

        return _usedCategories;
    }

    public static ArrayList<Category> getCategoriesByElementId(int id) {
        ArrayList<Category> cats = new ArrayList<Category>();

        for (Category cat : _categories) {
            if (cat != null && cat.getElements() != null) {
                // Like getGroupsByElementId, this matches on the order list of ids.
                if (cat.getOrder().contains(id)) {
                    cats.add(cat);
                }
            }
        }

        return cats;
    }

    public static void clearCategories() { _categories.clear(); }

    public static Integer getIconByCategoryName(String cat_name) {
        // Unknown names return null. Index 0 holds the icon; the value is stored as a boxed int,
        // which the cast turns back into an Integer.
        return _categories_data.get(cat_name) != null ? (Integer)_categories_data.get(cat_name)[0] : null;
    }

    public static Integer getBackgroundByCategoryName(String cat_name) {
        // Index 1 holds the background id. Unknown names return null.
        return _categories_data.get(cat_name) != null ? (Integer)_categories_data.get(cat_name)[1] : null;
    }

    public static String toXML() {
        StringBuffer sb = new StringBuffer();

        // Categories and then groups go inside one tab-indented Groups wrapper. The string has no
        // declaration or root element, so it is a fragment for the caller to embed.
        sb.append("\t<Groups>\n");
        for (Category cat: getCategories()) {
            if (cat!=null) {
                sb.append(cat.toXML(null));
            }
        }
        for (Group grp: getGroups()) {
            if (grp!=null) {
                sb.append(grp.toXML(null));
            }
        }
        sb.append("\t</Groups>\n");
        // Elements come after the wrapper, in name order. An element in no category and no group
        // is left out of the output.
        for (IElement el: getElementsList()) {
            if (el!=null && (getCategoriesByElementId(el.getId()).size() > 0
                          || getGroupsByElementId(el.getId()).size() > 0)) {
                sb.append(el.toXML(null, null));
            }
        }

        return sb.toString();
    }

    public static void setAllSwsUpdated(boolean updated) {
        for (IElement el: getElementsList()) {
            // Only Switch instances are flagged. Other element types are skipped.
            if (Switch.class.isInstance(el)) {
                ((Switch)el).setUpdated(updated);
            }
        }
    }


    public static void fixModel() {

        // The snapshot list lets fixModel assign ids and change memberships without changing the
        // collection it iterates.
        for (IElement el : getElementsList()) {
            // Ids have to be valid before the membership check below, because categories are
            // looked up by id.
            if (el.getId() < 0)
                el.setId(findFirstFreeElementId());

            ArrayList<Category> cats = getCategoriesByElementId(el.getId());
            // Any element outside every category is filed under automation, and that category is
            // created if missing. The pruning steps below keep it because it now has members.
            if (cats == null || cats.size()<1) {
                Category cat = getCategory(CATEGORY_AUTOMATION);
                if (cat == null) {
                    cat = new Category(CATEGORY_AUTOMATION);
                    addCategory(cat);
                }
                cat.addElement(el);
            }

        }

        // Drop ids of elements that no longer exist from categories and groups
        for (Category cat : getCategories()) {
            // getElementById scans all elements for each id, so this pass costs ids times
            // elements.
            ArrayList<Integer> new_order = new ArrayList<Integer>();
            for (Integer ID : cat.getOrder()) {
                if (getElementById(ID) != null)
                    new_order.add(ID);
            }
            cat.setOrder(new_order);
        }
        for (Group grp : getGroups()) {
            ArrayList<Integer> new_order = new ArrayList<Integer>();
            for (Integer ID : grp.getOrder()) {
                if (getElementById(ID) != null)
                    new_order.add(ID);
            }
            // Groups are pruned but kept even when empty; only categories are dropped below.
            grp.setOrder(new_order);
        }

        // Keep only non-empty categories
        ArrayList<Category> new_cats = new ArrayList<Category>();
        for (Category cat : getCategories()) {
            if (cat.getOrder() != null && !cat.getOrder().isEmpty())
                new_cats.add(cat);
        }
        setCategories(new_cats);
    }
}
