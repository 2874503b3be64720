/*
 * Runs the app's main screen. It applies the interface language, prepares the project and camshot
 * folders, and loads the last project into the model. It then shows that project as room, type and
 * group pages in a view pager. Most of its state lives in static fields, so fragments, dialogs and
 * worker threads reach it through NV and the static helpers. Connecting and disconnecting run on
 * background threads and pass all view work back to the main thread through the shared Handler. As
 * a NexoTalk listener it refreshes the visible pages on status reports and connection changes, and
 * restarts polling for the current page's elements.
 */
package eu.brirevel.android.nexovision.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.ToggleButton;

import eu.brirevel.android.nexovision.communication.Communication;
import eu.brirevel.android.nexovision.communication.NexoTalk;
import eu.brirevel.android.nexovision.misc.XMLConfig;
import eu.brirevel.android.nexovision.misc.XMLFileFilter;
import eu.brirevel.android.nexovision.misc.XMLProject;
import eu.brirevel.android.nexovision.model.Group;
import eu.brirevel.android.nexovision.model.IElement;
import eu.brirevel.android.nexovision.model.NVModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import org.linphone.mini.VoipRRService;

/**
 * onCreate stores each new instance in NV and in context, replacing the previous one.
 * setFragments, the dialogs and the static helpers all go through these references, so they
 * address the most recently created activity.
 */
public class NexoVision extends FragmentActivity implements NexoTalk.NexoTalkListener {
	/* ================================================================================
	 * Fields.
	 * ================================================================================ */
	public static boolean DDMODE = false;

    public static ProgressDialog connectDialog;
	public static ProgressDialog disconnectDialog;
	public static ProgressDialog refreshDialog;
	public static ProgressDialog autoreconnectDialog;
    /**
     * Holds the worker thread that connect starts; each connect call with stored credentials
     * replaces it.
     */
    public static Thread MAINC_THR;
	/**
	 * Default shared preferences, assigned in onCreate; until the first onCreate it is null, and
	 * the static helpers and connect read stored paths, language and connection data from it.
	 */
	public static SharedPreferences sharedPrefs;
	public static String defaultProject = null;
	public static int GroupsFragment_LastTab = 1;
	private static Context context;
	/**
	 * updateStatus skips polling while this is true; onCreate resets it to false.
	 */
	private static boolean isRefreshing;
	/**
	 * Stays null until onCreateOptionsMenu runs, which is why the runnables posted from connect
	 * and connectionStatus check it before touching the toggle button.
	 */
	public static MenuItem menuItem_connection;
	private MenuItem menuItem_preference;

    /**
     * Created in onCreate with a single permit; it is null before that.
     */
    public static Semaphore BKGSET_SEM = null;

	/**
	 * Names of the project files in the projects folder without their ".xml" ending, rebuilt on
	 * each onCreate.
	 */
	public static CharSequence[] ProjectsList = new CharSequence[0];

    /**
     * LanguageCodeList and LanguageList are index-aligned: position 0 pairs the code "xx" with the
     * Auto entry, and every other position pairs a language code with its display name, so an
     * index taken from one names the same language in the other.
     */
    public static ArrayList<String> LanguageCodeList = new ArrayList<String>();
    public static ArrayList<String> LanguageList = new ArrayList<String>();
	/**
	 * PollingFreqValueList and PollingFreqTitleList are index-aligned too, five entries each;
	 * onCreate replaces the English titles with localized strings at the same indexes.
	 */
	public static ArrayList<String> PollingFreqValueList = new ArrayList<String>();
	public static  ArrayList<String> PollingFreqTitleList = new ArrayList<String>();
	/**
	 * Ten colour slots, filled by setDefaultRGBWColors on a fresh start and written out as XML by
	 * getRGBWColors.
	 */
	public static int[] RGBWColors = new int[10];

	public static int loadBitmapCount = 0;
	public static HashMap<Integer, Bitmap> BACKGROUND = new HashMap<Integer, Bitmap>();

	/**
	 * Layout settings shared by all pages; onCreate sets them either to fixed defaults or from a
	 * retained ConfigWrapper.
	 */
	public static int theme;
    public static int defaultLayout;
    public static int numOfColumns;
    public static int iconSize;
    public static float fontSize;
    public static String wallpaper;
    public static int wallpaperAlpha;
    public static ImageView mainIV; // main background image
    public static LinearLayout mainLL;
    /**
     * Looked up in onCreate just before the first setFragments call; setFragments,
     * refreshCurrFragments and getCurrFragment all dereference it and so need onCreate to have
     * reached that point.
     */
    public static ExtendedViewPager mViewPager;
    public static ViewPageIndicator mViewPageIndicator;
    public static XMLProject XMLPro = null;
    /**
     * Replaced by a new adapter on every setFragments call, after the old adapter's cache is
     * cleared.
     */
    public static MyPagerAdapter mMyPagerAdapter;
    /**
     * Created in onCreate on the main thread, so runnables posted to it from the connection
     * threads and NexoTalk callbacks run where views may be changed.
     */
    public static Handler handler = null;
	/**
	 * Display density read in onCreate; getRelativeFontSize divides by it, so that method is only
	 * meaningful after onCreate.
	 */
	public static float density;

    public static NexoVision NV;
    /**
     * Both dialogs are built once in onCreate; onKeyDown shows exitDialog and
     * onOptionsItemSelected shows wallpDialog.
     */
    private static AlertDialog exitDialog = null;
    private static AlertDialog wallpDialog = null;

	private static Spinner backgroundTypeSpinner;

	/**
	 * Kept from onCreateOptionsMenu so that onKeyDown can retitle the reorder item.
	 */
	private static Menu menu;
	private static MenuInflater menuInflater;

	/* ================================================================================
	 * Initialization methods.
	 * ================================================================================ */
    static{
        // Filled once when the class loads. The lists are static, so they survive activity
        // recreation, and onCreate only overwrites entries in place and never adds any.
        LanguageCodeList.add("xx");
        LanguageCodeList.add("de");
        LanguageCodeList.add("en");
        LanguageCodeList.add("pl");
        LanguageCodeList.add("ru");
        LanguageCodeList.add("sk");

        LanguageList.add("Auto");
        LanguageList.add("Deutsch");
        LanguageList.add("English");
        LanguageList.add("Polski");
        LanguageList.add("P\u0443\u0441\u0441\u043a\u0438\u0439");
        LanguageList.add("Sloven\u010dina");

		PollingFreqValueList.add("100");
		PollingFreqValueList.add("200");
		PollingFreqValueList.add("400");
		PollingFreqValueList.add("800");
		PollingFreqValueList.add("1600");

		PollingFreqTitleList.add("Very High");
		PollingFreqTitleList.add("High");
		PollingFreqTitleList.add("Medium");
		PollingFreqTitleList.add("Low");
		PollingFreqTitleList.add("Very Low");
    }

    /**
     * Overwrites all ten slots with a fixed palette; onCreate calls it only when no retained
     * configuration exists.
     */
    public static void setDefaultRGBWColors(){
        RGBWColors[0] = Color.RED;
        RGBWColors[1] = Color.rgb(255, 127, 0);
        RGBWColors[2] = Color.YELLOW;
        RGBWColors[3] = Color.GREEN;
        RGBWColors[4] = Color.CYAN;
        RGBWColors[5] = Color.BLUE;
        RGBWColors[6] = Color.rgb(127,0,255);
        RGBWColors[7] = Color.MAGENTA;
        RGBWColors[8] = Color.WHITE;
        RGBWColors[9] = Color.BLACK;
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// Publishes this instance through the static fields and starts the model with no current
		// element.
		NV = this;
        NVModel.CURR_ELEMENT = null;

		isRefreshing = false;
        context = this;


        super.onCreate(savedInstanceState);
        // Makes this activity NexoTalk's context and a listener, so onStatusUpdate,
        // connectionStatus and the import callbacks reach it; onDestroy undoes both.
        NexoTalk.setContext(context);
        NexoTalk.addNexoTalkListener(this);

		//Initialize density after initializing context of view.
		density = context.getResources().getDisplayMetrics().density;

        // Replaces the five placeholder titles with localized strings at the same indexes as the
        // values they describe.
        PollingFreqTitleList.set(0,context.getString(R.string.PreferencesActivity_CommunicationCat_PollingFreq_Value_VeryHigh));
        PollingFreqTitleList.set(1,context.getString(R.string.PreferencesActivity_CommunicationCat_PollingFreq_Value_High));
        PollingFreqTitleList.set(2,context.getString(R.string.PreferencesActivity_CommunicationCat_PollingFreq_Value_Medium));
        PollingFreqTitleList.set(3,context.getString(R.string.PreferencesActivity_CommunicationCat_PollingFreq_Value_Low));
        PollingFreqTitleList.set(4,context.getString(R.string.PreferencesActivity_CommunicationCat_PollingFreq_Value_VeryLow));

        // Only the Auto entry is localized here; the other language names are left as set in the
        // static block.
        LanguageList.set(0, context.getString(R.string.PreferencesActivity_GlobalCat_Language_Auto));

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // SET UP SEMAPHORE TO CONTROL ACCESS TO BACKGROUNDS
        BKGSET_SEM = new Semaphore(0);
        // new Semaphore(0) has no permits and this release adds one, so one acquirer can pass
        // until it releases.
        BKGSET_SEM.release();

        // Default locale
        String languageToLoad = sharedPrefs.getString("pref_language", LanguageCodeList.get(0));
        // "xx" is the Auto choice. The system language is used only if it appears in
        // LanguageCodeList; if nothing matches, no locale is set here and the resources keep their
        // current configuration.
        if(languageToLoad.equals("xx")) {
            Locale locale;
            String language;
            try {
                // Reads the persisted system language with the getprop command, falling back to
                // the default Locale's language when the command cannot be started.
                Process p = Runtime.getRuntime().exec(new String[]{"getprop", "persist.sys.language"});
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                language = reader.readLine();
                p.destroy();
            } catch (IOException e) {
                language = Locale.getDefault().getLanguage();
            }

            // Example: a system language of "de" matches the second entry, so the German locale
            // becomes the default and is pushed into the base context's resources before
            // setContentView inflates the layout.
            for(CharSequence lang : LanguageCodeList){
                if(language.equals(lang.toString())){
                    languageToLoad = lang.toString();
                    locale = new Locale(languageToLoad);
                    Locale.setDefault(locale);
                    Configuration config = new Configuration();
                    config.locale = locale;
                    getBaseContext().getResources().updateConfiguration(config, null);
                }
            }
        }else {
            // An explicit choice is applied as stored, without checking it against
            // LanguageCodeList.
            Locale locale = new Locale(languageToLoad);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, null);
        }

        // Inflated only after the locale has been applied, so the layout's strings come from the
        // chosen language.
        setContentView(R.layout.main);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);

        handler = new Handler();
        mainIV = (ImageView)findViewById(R.id.mainIV);
        mainLL = (LinearLayout)findViewById(R.id.mainLL);
        mViewPageIndicator = (ViewPageIndicator)findViewById(R.id.viewpagerIndicator);

			// Set System Paths
			String def_old_projects_path;
            String def_projects_path;
            String def_camshots_path;
            // Without mounted external storage the folders go under the data directory instead;
            // both branches build the same three folder names below the app-name folder.
            if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                def_old_projects_path  = Environment.getDataDirectory() + File.separator + getString(R.string.APP_NAME) + File.separator + "Projekty";
                def_projects_path  = Environment.getDataDirectory() + File.separator + getString(R.string.APP_NAME) + File.separator + "Projects";
                def_camshots_path = Environment.getDataDirectory() + File.separator + getString(R.string.APP_NAME) + File.separator + "Camshots";
            }else{
                def_old_projects_path = Environment.getExternalStorageDirectory() + File.separator + getString(R.string.APP_NAME) + File.separator + "Projekty";
                def_projects_path  = Environment.getExternalStorageDirectory() + File.separator + getString(R.string.APP_NAME) + File.separator + "Projects";
                def_camshots_path = Environment.getExternalStorageDirectory() + File.separator + getString(R.string.APP_NAME) + File.separator + "Camshots";
            }

            // Stored paths win; the defaults built above apply only when no path has been saved
            // yet.
            String projects_path = sharedPrefs.getString("pref_systemprojectspath", def_projects_path);
            String camshots_path = sharedPrefs.getString("pref_systemcamshotspath", def_camshots_path);

            // Rename the old projects directory to the new one
            if(projects_path.equals(def_projects_path) && (new File(def_old_projects_path)).exists()){
                // Reached only when the default projects path is in use and the legacy "Projekty"
                // folder exists; a custom path, or a default path with no legacy folder, is
                // instead created if missing.
                new File(def_old_projects_path).renameTo(new File(def_projects_path));
            }else {
                new File(projects_path).mkdirs();
            }

            new File(camshots_path).mkdirs();

            // Each path is stored only when its folder exists after the rename or mkdirs, so a
            // folder that could not be made is not saved.
            if (new File(projects_path).exists()) {
				sharedPrefs.edit().putString("pref_systemprojectspath", projects_path).commit();
			}

            if(new File(camshots_path).exists()){
                sharedPrefs.edit().putString("pref_systemcamshotspath", camshots_path).commit();
            }


        // ========================================================================================
        // Exit Dialog
        // ========================================================================================
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // setCancelable(false) keeps the back key from dismissing it; each of the three buttons
        // closes it. Save and exit writes the current project first, but only when a project path
        // is set.
        builder.setMessage(R.string.MainActivity_AppExitDialog_Question) .setCancelable(false)
                .setPositiveButton(R.string.MainActivity_AppExitDialog_SaveAndExit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (defaultProject != null && defaultProject.length() > 0) {
                            XMLProject.write(defaultProject);
                        }
                        ((Activity) context).finish();
                    }
                }).setNeutralButton(R.string.MainActivity_AppExitDialog_Exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((Activity) context).finish();
                    }
                }).setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        exitDialog = builder.create();

        // ========================================================================================
        // Change Wallpaper Dialog
        // ========================================================================================
        final CharSequence[] chgwallp_items = {getString(R.string.MainActivity_SelectWallpaperDialog_SelectImageItem), getString(R.string.MainActivity_SelectWallpaperDialog_NoBkgItem)};

        AlertDialog.Builder builder2 = new AlertDialog.Builder(getContext());
        builder2.setTitle(getString(R.string.MainActivity_SelectWallpaperDialog_Title));
        // The item index picks the action: 0 opens the system image picker with request code 1,
        // whose result onActivityResult handles, and 1 removes the background of the current room
        // page.
        builder2.setItems(chgwallp_items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                switch (item) {
                    case 0:

                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);

                        photoPickerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        photoPickerIntent.setType("image/*");
                        startActivityForResult(photoPickerIntent, 1);
                        break;

                    case 1:

                        // Only a RoomFragment page has a group background to clear; on other page
                        // types this choice does nothing.
                        Fragment frag = mMyPagerAdapter.getFragment(mViewPager.getCurrentItem());

                        if (frag != null && frag instanceof RoomFragment) {
                            Group grp = NVModel.getGroup(((RoomFragment) frag).GroupName);
                            if (grp != null) {
                                // The group's background is cleared first, then reloaded and
                                // applied, so the page shows the no-background state at once.
                                grp.setBackground(null);
                                ((RoomFragment) frag).loadBackground(1);
                                ((RoomFragment) frag).setBackground();
                            }
                        }

                        break;
                }
            }
        });
        wallpDialog = builder2.create();

        // Refresh dialog
        refreshDialog = new ProgressDialog(this);
        refreshDialog.setCancelable(true);
        refreshDialog.setMessage(getString(R.string.MainActivity_SWRefreshProgressDialog_Message));

        // Restore last configuration
        ConfigWrapper config = (ConfigWrapper) getLastNonConfigurationInstance();

        // The last opened project wins; without one, default.xml in the stored projects path, or
        // in the resource default path, is used.
        NexoVision.defaultProject = sharedPrefs.getString("pref_systemlastproject",
                sharedPrefs.getString("pref_systemprojectspath", getContext().getString(R.string.PreferencesActivity_GlobalCat_ProjectsPath_DefaultPath)) + File.separator + "default.xml");

        // config is null on a fresh start. When the activity is recreated with a retained
        // ConfigWrapper, its layout settings and parsed project are reused, so the project file is
        // not parsed again.
        if (config == null) {
			NexoVision.theme = 0;
            NexoVision.defaultLayout = 1;
            NexoVision.numOfColumns = 3;
            NexoVision.iconSize = 60;
            // With iconSize 60 this gives 4 + 60/8 = 11.5. The value is replaced further down by
            // getRelativeFontSize once the view pager exists.
            NexoVision.fontSize = 4.0f + NexoVision.iconSize / 8.0f;
            NexoVision.wallpaperAlpha = 100;

            setDefaultRGBWColors();

            NexoVision.XMLPro = new XMLProject();

            // The project is parsed only when its file exists; otherwise defaultProject is reset
            // to default.xml in the projects path, which is where a later save then writes.
            if (defaultProject != null && !defaultProject.matches("") && (new File(defaultProject)).exists()){
                XMLProject.parse(defaultProject);
            }else{
                NexoVision.defaultProject = sharedPrefs.getString("pref_systemprojectspath", getContext().getString(R.string.PreferencesActivity_GlobalCat_ProjectsPath_DefaultPath)) + File.separator + "default.xml";
            }
		} else {
			NexoVision.theme = config.theme;
            NexoVision.defaultLayout = config.defaultLayout;
            NexoVision.numOfColumns = config.numOfColumns;
            NexoVision.iconSize = config.iconSize;
            NexoVision.fontSize = config.fontSize;
            NexoVision.wallpaperAlpha = config.wallpaperAlpha;

            XMLPro = config.XMLPro;
		}

        // Collects the stems of the project files in the stored projects folder; when the folder
        // does not exist, ProjectsList becomes empty.
        File file = new File(sharedPrefs.getString("pref_systemprojectspath", getContext().getString(R.string.PreferencesActivity_GlobalCat_ProjectsPath_DefaultPath)) + File.separator);
        ArrayList<String> FL = new ArrayList<String>();

        if (file.exists()) {
            File list[] = file.listFiles(new XMLFileFilter());

            for (int fileInList = 0; fileInList < list.length; fileInList++) {
                // split takes a regular expression, so the "." is escaped. "home.xml" gives "home".
                String tmpstr = list[fileInList].getName().split("\\.xml")[0];
                if(tmpstr != null) {
                    FL.add(tmpstr);
                }
            }
        }
        ProjectsList = FL.toArray(new CharSequence[FL.size()]).clone();

        // The window title shows the app name followed by the project file stem.
        changeTitleLabelProjectName(getProjectFileName());

        // Now we're ready to initialize view pager
        mViewPager = (ExtendedViewPager) findViewById(R.id.viewpager);
        // Recomputed from the real screen width now that context, density and the column count are
        // set, replacing the icon-size estimate above.
        fontSize = getRelativeFontSize();

        // Passes the number of used categories as an absolute page index, so the pager opens at
        // that page.
        setFragments(NVModel.getUsedCategories().size(), true);

        // Connects automatically only when the preference asks for it and no connection is open;
        // connect(true) falls back to the connection screen when stored data is missing or the
        // attempt fails.
        if (sharedPrefs.getBoolean("pref_connectonstart", false) && !Connection.isConnected()) {
            connect(true);
        }

        // The videophone's reroute reader runs in its own service; a second start leaves it as it is.
        startService(new Intent(this, VoipRRService.class));
    }

    /**
     * Rebuilds the pager with a fresh adapter. A currItem of zero or more is used as the absolute
     * page; a negative currItem keeps the page relative to the adapter's getPos0 page. Example: an
     * old pager on item 5 with getPos0 3 gives a relative 2, and if the new adapter's getPos0 is
     * 4, the pager opens at 6. NV, mViewPager, mViewPageIndicator and handler must already be set
     * by onCreate.
     */
    public static void setFragments(int currItem, boolean loadBKG){
        int oldRelativeCurrItem = currItem;
        if (mMyPagerAdapter != null && mViewPager != null) {
            // Must be read from the old adapter before it is replaced; afterwards the pager's
            // current item would refer to the new one.
            oldRelativeCurrItem = mViewPager.getCurrentItem() - mMyPagerAdapter.getPos0();
        }

        if (mMyPagerAdapter != null) {
            mMyPagerAdapter.clearCache();
        }
        mMyPagerAdapter = new MyPagerAdapter(NV.getSupportFragmentManager());
        mMyPagerAdapter.notifyDataSetChanged();
        mViewPager.setAdapter(mMyPagerAdapter);
        // One page on each side is kept alive; refreshCurrFragments uses the same limit, so it
        // walks three pages: previous, current and next.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int page) {
                // Starts an AsyncBackgroundLoader for the page now shown, with the same arguments
                // used everywhere else in this class.
                Fragment frag = mMyPagerAdapter.getFragment(mViewPager.getCurrentItem());
                if (frag != null) {
                    Log.d("NexoVision", "onPageSelected(" + page + "): " + frag);
                    (new AsyncBackgroundLoader(frag, 0, 1)).execute();
                }

                // Release background images of the neighbouring pages
                frag = mMyPagerAdapter.getFragment(mViewPager.getCurrentItem() - 1);
                // Only the two direct neighbours are stripped here. A GroupsFragment holds two
                // wallpaper views, and both are stripped.
                if (frag != null) {
                    if (frag instanceof TypeFragment) {
                        TypeFragment.stripImageView(((TypeFragment) frag).WP);
                    } else if (frag instanceof GroupsFragment) {
                        GroupsFragment.stripImageView(((GroupsFragment) frag).WP[0]);
                        GroupsFragment.stripImageView(((GroupsFragment) frag).WP[1]);
                    } else if (frag instanceof RoomFragment) {
                        RoomFragment.stripImageView(((RoomFragment) frag).WP);
                    }
                }

                frag = mMyPagerAdapter.getFragment(mViewPager.getCurrentItem() + 1);
                if (frag != null) {
                    if (frag instanceof TypeFragment) {
                        TypeFragment.stripImageView(((TypeFragment) frag).WP);
                    } else if (frag instanceof GroupsFragment) {
                        GroupsFragment.stripImageView(((GroupsFragment) frag).WP[0]);
                        GroupsFragment.stripImageView(((GroupsFragment) frag).WP[1]);
                    } else if (frag instanceof RoomFragment) {
                        RoomFragment.stripImageView(((RoomFragment) frag).WP);
                    }
                }

                // The indicator gets the page count and the selected position.
                mViewPageIndicator.setValue(mMyPagerAdapter.getCount(), page);
                (new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Runs on its own thread, not the main thread: it stops the running update
                        // and starts a new one for the elements of the page now shown.
                        NexoTalk.stopUpdate();
                        NexoTalk.startUpdate(NexoVision.getCurrElements(), 0);

                    }
                })).start();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // The indicator first marks the getPos0 page; the setCurrentItem call below may then move
        // the pager elsewhere.
        mViewPageIndicator.setValue(mMyPagerAdapter.getCount(), mMyPagerAdapter.getPos0());
        if(currItem < 0) {
            mViewPager.setCurrentItem(mMyPagerAdapter.getPos0() + oldRelativeCurrItem, false);
        }else{
            mViewPager.setCurrentItem(currItem, false);
        }

        // onPageSelected does not come for the page that a new adapter opens on
        if (loadBKG) {
            // Posted rather than run directly, so it runs on a later turn of the main thread after
            // setFragments returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Fragment frag = mMyPagerAdapter.getFragment(mViewPager.getCurrentItem());
                    if (frag != null) {
                        (new AsyncBackgroundLoader(frag, 0, 1)).execute();
                    }
                }
            });
        }

        // The memory figures are only logged.
        Log.d("NexoVision", "FREE_MEM = " + Runtime.getRuntime().freeMemory());
        Log.d("NexoVision", "TOTAL_MEM = " + Runtime.getRuntime().totalMemory());
    }
	
	/* ================================================================================
	 * Other Methods
	 * ================================================================================ */
    @Override
    public void onDestroy(){

        // Clears NexoTalk's context only if it is still this activity; a newer instance may
        // already have installed its own. onPause and onStop use the same check.
        if(NexoTalk.getContext() == context){
            NexoTalk.setContext(null);
        }
        // The listener is removed before the talks are cleaned up, so their callbacks no longer
        // reach this activity. Then the config is saved and the port is closed; a failure to close
        // is only printed.
        NexoTalk.removeNexoTalkListener(this);
        NexoTalk.cleanUpAllTalks();

        XMLConfig.write();
        try {
            Communication.ClosePort();
        } catch (IOException e){
            e.printStackTrace();
        }

        super.onDestroy();
    }

	@Override
	protected void onStart()
	{
        // Reinstalled on each start, because onPause and onStop clear it.
        NexoTalk.setContext(context);
		super.onStart();
	}
	
	@Override
	protected void onResume()
	{
        changeTitleLabelProjectName(getProjectFileName());
        Log.e("NexoVision", "ON RESUME");
        // Rebuilds all pages on every resume with currItem -1, so the pager stays on the same page
        // relative to getPos0.
        setFragments(-1, true);
        NexoTalk.setContext(context);
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
        if(NexoTalk.getContext() == context){
            NexoTalk.setContext(null);
        }
		super.onPause();
	}
	
	@Override
	protected void onStop()
	{
        if(NexoTalk.getContext() == context){
            NexoTalk.setContext(null);
        }
		super.onStop();
	}
	
    public void changeTitleLabelProjectName(String title) {
        // Fed by getProjectFileName, so the title reads as the app name, a colon and the project
        // stem.
        getWindow().setTitle(getString(R.string.APP_NAME) + ": " + title);
    }
	
	public static Context getContext() {
		return context;
	}

    /**
     * Needs the pager and adapter; before the first setFragments call both are null.
     */
    public static Fragment getCurrFragment(){
        return mMyPagerAdapter.getFragment(mViewPager.getCurrentItem());
    }
	
    public static int getDefaultLayout() {
        return defaultLayout;
    }
    
    public static int getNumOfColumns() {
        return numOfColumns;
    }
    
    public static int getIconSize() {
        return iconSize;
    }

    public static String getwallpaper() {
        return wallpaper;
    }

    public static int getWallpaperAlpha() {
    	return wallpaperAlpha;
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu optionsMenu)
	{
		// Stored statically so that onKeyDown can reach the reorder item.
		menu = optionsMenu;
		
	    menuInflater = getMenuInflater();
	    menuInflater.inflate(R.layout.menu_room, menu);
    	
	    menuItem_connection = menu.findItem(R.id.menu_room_connect);
	    // The connect entry becomes a toggle whose checked state copies Communication's connection
	    // state when the menu is built; connect and connectionStatus keep it in step later.
	    menuItem_connection.setActionView(R.layout.button_connection);
	    ((ToggleButton) menuItem_connection.getActionView().findViewById(R.id.titlebar_button_connection)).setChecked(Communication.isConnected());
	    menuItem_connection.getActionView().findViewById(R.id.titlebar_button_connection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap connects when disconnected and disconnects otherwise; connect(true) opens
                // the connection screen if the attempt fails.
                if (!Connection.isConnected()) {
                    connect(true);
                } else {
                    disconnect();
                }
            }
        });

        // A long press opens the connection screen directly with request code 0, which
        // onActivityResult does not handle.
        menuItem_connection.getActionView().findViewById(R.id.titlebar_button_connection).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent().setClass(context, Connection.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 0);
                return true;
            }
        });

        // The preferences screen also uses request code 0, so its result is not handled either.
        menuItem_preference = menu.findItem(R.id.menu_room_preferences);
        menuItem_preference.setActionView(R.layout.button_preferences);
        menuItem_preference.getActionView().setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent().setClass(context, Preferences.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 0);
            }
        });

	    return true;
	}
	
	// Menu Selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

            case R.id.menu_room_inc_cols:
            	//------------------------------------------------------------
            	// Number of elements in a row + 1.
            	//
            	//------------------------------------------------------------
            	numOfColumns++;
            	// Wraps around: 8 columns plus one gives 1, keeping the count from 1 to 8. The
            	// font size is then recomputed and the three live pages rebuilt.
            	if(numOfColumns > 8){
            		numOfColumns = 1;
            	}

                fontSize = getRelativeFontSize();

                refreshCurrFragments(true);
            	break;
            	
            case R.id.menu_room_dec_cols:
            	//------------------------------------------------------------
            	// Number of elements in a row - 1.
            	//
            	//------------------------------------------------------------
            	numOfColumns--;
            	// The reverse wrap: 1 column minus one gives 8.
            	if(numOfColumns < 1){
            		numOfColumns = 8;
            	}

            fontSize = getRelativeFontSize();

            refreshCurrFragments(true);
            break;
            	
            case R.id.menu_room_save_project:
                // Saving needs a non-empty project path; otherwise the item does nothing.
                if(defaultProject != null && defaultProject.length() > 0){
					XMLProject.write(defaultProject);
				}
            	break;
            case R.id.menu_room_reorder:

            	// Reorder mode cannot start or end while connected; the item then does nothing.
            	if(Communication.isConnected()){
            		break;
                }

                Fragment frag = mMyPagerAdapter.getFragment(mViewPager.getCurrentItem());

                // Update items positions | reorder mode
                if(frag instanceof RoomFragment || frag instanceof TypeFragment || frag instanceof GroupsFragment) {

                    // Reorder mode disables the connection and preference buttons and paging, so
                    // swipes cannot leave the page being rearranged; leaving the mode enables them
                    // again.
                    DDMODE = !DDMODE;
                    menuItem_connection.getActionView().findViewById(R.id.titlebar_button_connection).setEnabled(!DDMODE);
                    menuItem_preference.getActionView().setEnabled(!DDMODE);
                    mViewPager.setPagingEnabled(!DDMODE);

                    if(DDMODE){
                        item.setTitle(R.string.RoomFragment_BottomMenu_SaveOrderItem);
                    }else{
                        item.setTitle(R.string.RoomFragment_BottomMenu_ReorderItem);
                    }

                    // Allow Fragments to update their RoomView/TypeView/GroupsView
                    if (frag instanceof RoomFragment) {
                        Log.d("NexoVision", "((RoomFragment)frag).setView()");
                        // Item positions are stored from the current layout only when leaving
                        // reorder mode, before the view is rebuilt.
                        if (!DDMODE) {
                            ((RoomFragment) frag).updateItemsCurrPositions();
                        }
                        ((RoomFragment) frag).setView();
                    } else if (frag instanceof TypeFragment) {
                        Log.d("NexoVision", "((TypeFragment)frag).setView()");
                        if (!DDMODE) {
                            ((TypeFragment) frag).updateItemsCurrPositions();
                        }
                        ((TypeFragment) frag).setView();
                    } else if (frag instanceof GroupsFragment) {
                        Log.d("NexoVision", "((GroupsFragment)frag).setViews()");
                        // GroupsFragment differs: leaving the mode only stores positions, and
                        // entering it rebuilds its views.
                        if (!DDMODE) {
                            ((GroupsFragment) frag).updateItemsCurrPositions();
                        } else {
                            ((GroupsFragment) frag).setViews();
                        }
                    }
                }

            	break;

            case R.id.menu_room_chg_wallpaper:

                // The dialog is built in onCreate, so the null check covers only a menu action
                // arriving before that.
                if(wallpDialog != null){
                    wallpDialog.show();
                }

            	break;

            default:
            	return super.onOptionsItemSelected(item);
        }
    	return true;
	}

	/**
	 * Asks the content provider for the DATA column of the picked image; managedQuery ties the
	 * cursor to this activity's lifecycle.
	 */
	private String getRealPathFromURI(Uri contentUri) {

    	String[] proj = { MediaStore.Images.Media.DATA };
    	Cursor cursor = managedQuery(contentUri, proj, null, null, null);
    	int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
    	// A provider that gives no file path gives "", which names no file.
    	if (column_index < 0 || !cursor.moveToFirst() || cursor.isNull(column_index)) return "";
    	return cursor.getString(column_index);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

    	switch (requestCode) {

            case 1:

                // Only a confirmed pick changes anything, and only when the current page is a room
                // whose group exists in the model.
                if (resultCode == Activity.RESULT_OK) {
                    Uri selectedImage = data.getData();

                    Log.d("NexoVision", "CurrFrag=" + mViewPager.getCurrentItem());

                    Fragment frag = mMyPagerAdapter.getFragment(mViewPager.getCurrentItem());
                    if (frag != null && frag instanceof RoomFragment) {
                        Log.d("NexoVision", "CurrFrag!=null | RoomName=" + ((RoomFragment)frag).GroupName);
                        Group grp = NVModel.getGroup(((RoomFragment)frag).GroupName);
                        if (grp != null) {
                            // With the "" fallback, new File("") does not exist, so an image
                            // without a file path leaves the background unchanged.
                            File imgFile = new File(getRealPathFromURI(selectedImage));
                            if (imgFile != null && imgFile.exists()) {
                                grp.setBackground(getRealPathFromURI(selectedImage));
                                Log.d("NexoVision", "grp.setBackground(" + getRealPathFromURI(selectedImage) + ")");
                                (new AsyncBackgroundLoader(frag, 0, 1)).execute();
                            }
                        }
                    }
                }

                break;

    	}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first press of back is handled here; key repeats and all other keys go to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
            // Reorder Mode
            if(DDMODE){
                // Update items positions | reorder mode
                DDMODE = !DDMODE;
                // DDMODE was true, so after the flip it is false and the reorder item always gets
                // its reorder title back; the views are rebuilt without calling
                // updateItemsCurrPositions.
                menuItem_connection.getActionView().findViewById(R.id.titlebar_button_connection).setEnabled(!DDMODE);
                menuItem_preference.getActionView().setEnabled(!DDMODE);

                mViewPager.setPagingEnabled(!DDMODE);
                if (menu != null) {
                    if (DDMODE) {
                        menu.findItem(R.id.menu_room_reorder).setTitle(R.string.RoomFragment_BottomMenu_SaveOrderItem);
                    } else {
                        menu.findItem(R.id.menu_room_reorder).setTitle(R.string.RoomFragment_BottomMenu_ReorderItem);
                    }
                }

                // Allow Fragments to update their RoomView/TypeView/GroupsView
                Fragment frag = mMyPagerAdapter.getFragment(mViewPager.getCurrentItem());
                if(frag instanceof RoomFragment){
                    Log.d("NexoVision", "((RoomFragment)frag).setView()");
                    ((RoomFragment)frag).setView();
                }else if(frag instanceof TypeFragment){
                    Log.d("NexoVision", "((TypeFragment)frag).setView()");
                    ((TypeFragment)frag).setView();
                }else if(frag instanceof GroupsFragment){
                    Log.d("NexoVision", "((GroupsFragment)frag).setViews()");
                    ((GroupsFragment)frag).setViews();
                }

            }else {

                // if not a home screen
                if (mViewPager.getCurrentItem() != mMyPagerAdapter.getPos0()) {
                    // Away from the getPos0 page, back jumps straight to it without animation; on
                    // that page it opens the exit dialog instead.
                    mViewPager.setCurrentItem(mMyPagerAdapter.getPos0(), false);
                }else{
                    // Exit Dialog
                    exitDialog.show();
                    return true;
                }
            }
            return false;
		}
        return super.onKeyDown(keyCode, event);
	}

    /**
     * Splits the path on the separator and returns the last segment without ".xml"; for example,
     * "Projects/garden.xml" gives "garden". A name without ".xml" is returned whole, and
     * defaultProject must not be null.
     */
    public static String getProjectFileName(){
        String[] tmp = defaultProject.split(File.separator);
        if(tmp != null && tmp.length >= 1){
            return (tmp[tmp.length - 1]).split("\\.xml")[0];
        }
        return defaultProject;
    }

    /**
     * Shows the model's single background image in mainIV, scaled to fill with cropping over
     * black. With no path, or a path whose file is missing, mainIV is set to plain black, and all
     * view work is skipped while mainIV is null.
     */
    public static void updateSingleBackground(){
        if(NVModel.getSingleBackground() != null && !NVModel.getSingleBackground().matches("")){
            File imgFile = new File(NVModel.getSingleBackground());
            if(imgFile != null && imgFile.exists()){
                Bitmap bmImg = BitmapFactory.decodeFile(NVModel.getSingleBackground());
                Drawable dr = new BitmapDrawable(bmImg);

                if(mainIV != null) {
                    mainIV.setBackgroundColor(Color.BLACK);
                    mainIV.setImageDrawable(dr);
                    mainIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }else if(mainIV != null) {
                mainIV.setBackgroundColor(Color.BLACK);
                mainIV.setImageResource(android.R.color.black);
            }
        }else{
            if(mainIV != null) {
                mainIV.setBackgroundColor(Color.BLACK);
                mainIV.setImageResource(android.R.color.black);
            }
        }
    }

    public static void updateStatus(){

        // Polling starts only while connected and while no refresh is marked as running.
        if(Connection.isConnected() && !isRefreshing) {

            NexoTalk.startUpdate(getCurrElements(), 0);
        }
    }

    /**
     * Room and type pages supply their own element lists; any other page, including a group page
     * or no page at all, gets the model's full element list.
     */
    public static ArrayList<IElement> getCurrElements(){

        Fragment frag = getCurrFragment();

        if(frag instanceof RoomFragment){

            return ((RoomFragment)frag).CURR_ELEMENTS;

        }else if(frag instanceof TypeFragment){

            return ((TypeFragment)frag).CURR_ELEMENTS;

        }else{
            return NVModel.getElementsList();
        }
    }

    /**
     * Builds the rgbwColors XML block with one line per slot, holding red, green and blue only, so
     * alpha is dropped. Example: Color.rgb(255, 127, 0) gives "<color>255,127,0</color>".
     */
    public static String getRGBWColors(){
        String result = "<rgbwColors>\n";
        for(Integer color : RGBWColors){
            String str_color = "<color>" + Color.red(color) + "," + Color.green(color) + "," + Color.blue(color) + "</color>";
            result += "\t\t" + str_color + "\n";
        }
        result += "\t</rgbwColors>";
        return result;
    }

    /**
     * The listener interface requires the import callbacks, but they do nothing here.
     */
    @Override
    public void onImport(int type, int iterator) {}

    @Override
    public void onImportEnd(ArrayList<Integer> types) {}

    /**
     * The refresh is posted to the main-thread handler, so the view work runs on the main thread
     * whichever thread reports; a null element causes no refresh.
     */
    @Override
    public void onStatusUpdate(final IElement el,  boolean finished){
        // The tiles follow the states that the pollers report
        if (el != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshCurrFragments(false);
                }
            });
        }
    }

    /**
     * A hard refresh rebuilds each live page's views; otherwise the pages only update their shown
     * states. With the offscreen limit of 1 it visits current - 1, current and current + 1, and
     * indexes for which getFragment gives null are skipped.
     */
    public static void refreshCurrFragments(boolean hard){
        if(hard){
            for(int i = -mViewPager.getOffscreenPageLimit(); i <= mViewPager.getOffscreenPageLimit(); i++){
                Fragment frag = mMyPagerAdapter.getFragment(mViewPager.getCurrentItem() + i);
                if (frag != null) {
                    if (frag instanceof RoomFragment) {
                        ((RoomFragment) frag).setView();
                    } else if (frag instanceof GroupsFragment) {
                        ((GroupsFragment) frag).setViews();
                    } else if(frag instanceof TypeFragment) {
                        ((TypeFragment) frag).setView();
                    }
                }
            }
        }else{
            for(int i = -mViewPager.getOffscreenPageLimit(); i <= mViewPager.getOffscreenPageLimit(); i++){
                Fragment frag = mMyPagerAdapter.getFragment(mViewPager.getCurrentItem() + i);
                if (frag != null) {
                    if (frag instanceof RoomFragment) {
                        ((RoomFragment)frag).update();
                    } else if (frag instanceof GroupsFragment) {
                        ((GroupsFragment) frag).updateCurrView();
                    } else if (frag instanceof TypeFragment) {
                        ((TypeFragment)frag).update();
                    }
                }
            }
        }
    }

    /**
     * Needs both a stored address and a stored password. When either is missing, or the attempt
     * fails, goto_connection_view decides whether the connection screen opens. The attempt runs on
     * a new thread kept in MAINC_THR, and every view change is posted back through handler.
     */
    public void connect(final boolean goto_connection_view){
        if(sharedPrefs.getString("pref_systemlastip", "").length() >= 1 && sharedPrefs.getString("pref_systemlastpass", "").length() >= 1){
            final ProgressDialog connect_dialog = new ProgressDialog(context);
            final NexoVision nexovision = this;

            NexoVision.MAINC_THR = (new Thread(new Runnable() {
                private String ip;
                private String port;

                public void run() {

                    // Stored address has the form "ip[:port]"
                    String[] ip_port = sharedPrefs.getString("pref_systemlastip", "").split(":");
                    // Example: a stored "host:2000" gives ip "host" and port "2000", while a value
                    // without a colon keeps port "1024"; the length check above keeps the stored
                    // value from being empty.
                    ip = "";
                    port = "1024";
                    if(ip_port.length > 0){
                        ip = ip_port[0];
                    }
                    if(ip_port.length > 1){
                        port = ip_port[1];
                    }

                    // The result is read right after this call on the same thread, through
                    // Communication.isConnected.
                    Connection.connect(ip, port, sharedPrefs.getString("pref_systemlastpass", ""), false, nexovision, handler, connect_dialog);

                    // Successful connected?
                    if (Communication.isConnected()) {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The menu is not built yet when a connection at start ends first
                                if (menuItem_connection != null)
                                    ((ToggleButton) menuItem_connection.getActionView().findViewById(R.id.titlebar_button_connection)).setChecked(Communication.isConnected());
                            }
                        });

                        // Enable transmission
                        NexoVision.updateStatus();
                        // Together with updateStatus just above, a successful connect starts
                        // polling for the current page's elements, the awake transmission and the
                        // connection check, and then refreshes the live pages on the main thread.
                        NexoTalk.startAwakeTransmission();
                        NexoTalk.startCheckConnection();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshCurrFragments(false);
                            }
                        });

                    } else {
                        // On failure the toggle is resynchronised and, only when requested, the
                        // connection screen opens with request code 0.
                        if (goto_connection_view) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (menuItem_connection != null)
                                        ((ToggleButton) menuItem_connection.getActionView().findViewById(R.id.titlebar_button_connection)).setChecked(Communication.isConnected());
                                    Intent intent = new Intent().setClass(context, Connection.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivityForResult(intent, 0);
                                }
                            });
                        }
                    }
                }
            }));
            NexoVision.MAINC_THR.start();

        }else{
            // With credentials missing, no thread starts; when requested, the toggle is
            // resynchronised and the connection screen opens.
            if (goto_connection_view) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (menuItem_connection != null)
                            ((ToggleButton) MenuItemCompat.getActionView(menuItem_connection).findViewById(R.id.titlebar_button_connection)).setChecked(Communication.isConnected());
                        Intent intent = new Intent().setClass(context, Connection.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(intent, 0);
                    }
                });
            }
        }
    }

    /**
     * Runs Connection.disconnect on a new thread with a fresh progress dialog. It then calls
     * setAllSwsUpdated(false) on the model and rebuilds the live pages on the main thread.
     */
    public void disconnect(){

        disconnectDialog = new ProgressDialog(getContext());
        (new Thread(new Runnable() {
            @Override
            public void run() {

                Connection.disconnect(NexoVision.this, NexoVision.handler, disconnectDialog);

                NVModel.setAllSwsUpdated(false);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshCurrFragments(true);
                    }
                });
            }
        })).start();
    }

    @Override
    public void connectionStatus(final boolean connected){
        // Posted to the main thread: it syncs the toggle with Communication and refreshes the live
        // pages. Only when the link came up does it restart polling, the awake transmission and
        // the connection check.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (menuItem_connection != null)
                    ((ToggleButton) menuItem_connection.getActionView().findViewById(R.id.titlebar_button_connection)).setChecked(Communication.isConnected());
                refreshCurrFragments(false);

                if(connected) {
                    NexoVision.updateStatus();
                    NexoTalk.startAwakeTransmission();
                    NexoTalk.startCheckConnection();
                }
            }
        });
    }

    /**
     * Depends on context and density from onCreate and on the current numOfColumns, so it is
     * recomputed whenever the column count changes.
     */
    public static float getRelativeFontSize(){

        // The 1x1 starting value is overwritten by getSize.
        Point size = new Point(1,1);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        display.getSize(size);

        // Width of one column: screen width minus side margins and column spacing
        float one_col_size = (size.x - 24.0f - (numOfColumns - 1) * 12.0f - 24.0f) / numOfColumns;
        // Example: a width of 1080 with 3 columns gives (1080 - 24 - 24 - 24) / 3 = 336; times
        // 0.16 that is 53.76, and at density 3 the result is about 17.9.
        return one_col_size * 0.16f / density;
    }
}
