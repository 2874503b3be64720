/*
 * Runs all traffic with the controller over the shared Communication link. Static start, stop and
 * wait methods each drive one background worker: resource import, cyclic polling of a list of
 * elements, polling of one switch, keep-alive pings, connection watching and automatic reconnect.
 * Every task that sends holds the one-permit semaphore TALK_SEM for its exchange, so only one
 * command-and-reply conversation uses the link at a time. An exchange sends an
 * "@00000000:"-prefixed command and then polls with "get" requests until a reply arrives. Results
 * reach observers through the registered NexoTalkListener objects, whose list is guarded by a
 * second semaphore, LIST_SEM. disconnect stops the polling workers, closes the port under TALK_SEM
 * and can start AutoReconnect, which retries with the last saved address and password.
 */
package eu.brirevel.android.nexovision.communication;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import eu.brirevel.android.nexovision.model.IElement;
import eu.brirevel.android.nexovision.model.ISwitch;
import eu.brirevel.android.nexovision.model.Logic;
import eu.brirevel.android.nexovision.ui.Connection;
import eu.brirevel.android.nexovision.ui.NexoVision;
import eu.brirevel.android.nexovision.ui.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

public class NexoTalk {

    /**
     * Registered observers. The list is read and changed only while LIST_SEM is held, because
     * workers on several threads notify it while the UI adds and removes entries.
     */
    private static ArrayList<NexoTalkListener> listeners = null;

    /**
     * Each job keeps both its Thread and its Runnable. The start methods use the thread to refuse
     * a second worker while one is alive, and the stop methods use the runnable to call finish()
     * and the thread to join.
     */
    private static Thread importThread = null;
    private static Runnable importRunnable = null;

    private static Thread updateThread = null;
    private static Runnable updateRunnable = null;

    private static Thread singleupdateThread = null;
    private static Runnable singleupdateRunnable = null;

    private static Thread satThread = null;
    private static Runnable satRunnable = null;

    private static Thread checkconnThread = null;
    private static Runnable checkconnRunnable = null;

    private static Thread arecThread = null;
    private static Runnable arecRunnable = null;
    /**
     * Reconnect progress dialog. It is created, shown, updated and dismissed only inside Runnables
     * posted to NexoVision.handler, so all work on it runs on that handler's thread.
     */
    static ProgressDialog autoReconnectDialog = null;
    /**
     * Set by AutoReconnect from the saved "pref_systemlastip" value just before each reconnect
     * attempt.
     */
    private static String ip;
    private static String port;

    /**
     * Binary semaphores used as locks: TALK_SEM serializes link exchanges and LIST_SEM guards the
     * listener list. Each acquire must be matched by exactly one release, or the permit count
     * drifts away from one.
     */
    private static Semaphore TALK_SEM = null;
    private static Semaphore LIST_SEM = null;

    /**
     * Context that disconnect hands to startAutoReconnect; while it is null, disconnect(true)
     * closes the link without reconnecting.
     */
    private static Context context = null;


    static {
        listeners = new ArrayList<NexoTalkListener>();
        // A semaphore created with zero permits and then released once holds one permit, which has
        // the same effect as new Semaphore(1).
        TALK_SEM = new Semaphore(0);
        TALK_SEM.release();
        LIST_SEM = new Semaphore(0);
        LIST_SEM.release();
    }

    /**
     * Adds under LIST_SEM. ArrayList allows duplicates, so a listener added twice receives every
     * event twice. If the thread is interrupted while waiting, nothing is added and only a stack
     * trace is printed.
     */
    public static void addNexoTalkListener(NexoTalkListener l) {
        try {
            LIST_SEM.acquire();
            listeners.add(l);
            LIST_SEM.release();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the first equal entry only, so a listener added twice stays registered once.
     */
    public static void removeNexoTalkListener(NexoTalkListener l) {
        try {
            LIST_SEM.acquire();
            listeners.remove(l);
            LIST_SEM.release();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls onStatusUpdate on each listener, in registration order, on the caller's thread while
     * LIST_SEM is held. A listener must not add or remove listeners from inside the callback: the
     * semaphore is not reentrant, so that call would wait for the permit this thread already
     * holds. An element of null with finish true is what the pollers send when a round ends.
     */
    private static void notifyListeners(IElement el, boolean finish) {
        try {
            LIST_SEM.acquire();

            if (listeners != null) {
                Iterator<NexoTalkListener> itrl = listeners.iterator();
                while (itrl.hasNext()) {
                    NexoTalkListener listener = itrl.next();
                    listener.onStatusUpdate(el, finish);
                }
            }
            LIST_SEM.release();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sent once for each accepted import entry. iterator is that entry's index within its type,
     * counting from 0.
     */
    private static void notifyListenersAbtImport(int type, int iterator) {
        try {
            LIST_SEM.acquire();

            if (listeners != null) {
                Iterator<NexoTalkListener> itrl = listeners.iterator();
                while (itrl.hasNext()) {
                    NexoTalkListener listener = itrl.next();
                    listener.onImport(type, iterator);
                }
            }
            LIST_SEM.release();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the whole requested type list, not only the types that actually returned entries.
     */
    private static void notifyListenersAbtImportEnd(ArrayList<Integer> types) {
        try {
            LIST_SEM.acquire();

            if (listeners != null) {
                Iterator<NexoTalkListener> itrl = listeners.iterator();
                while (itrl.hasNext()) {
                    NexoTalkListener listener = itrl.next();
                    listener.onImportEnd(types);
                }
            }
            LIST_SEM.release();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads Communication.isConnected() separately for each listener, so each listener gets the
     * state at the moment of its own call.
     */
    private static void notifyListenersAbtConnectionStatus() {
        try {
            LIST_SEM.acquire();

            if (listeners != null) {
                Iterator<NexoTalkListener> itrl = listeners.iterator();
                while (itrl.hasNext()) {
                    NexoTalkListener listener = itrl.next();
                    listener.connectionStatus(Communication.isConnected());
                }
            }
            LIST_SEM.release();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignored while an import is running, in which case the given types are dropped. The startup
     * delay is fixed at 0. Once started, importRunnable points at the new importer, so
     * getImportedResources returns its map from then on.
     */
    public static void startResImport(ArrayList<Integer> types) {
        if (importThread == null || !importThread.isAlive()) {
            importThread = new Thread(importRunnable = new ResImporter(0, types));
            importThread.start();
        }
    }

    /**
     * Sets the importer's finish flag and blocks the caller until the import thread ends. The
     * importer checks the flag between reads, so it stops within about one 40 ms read step.
     */
    public static void stopResImport() {
        if (importThread != null && importRunnable != null && importThread.isAlive()) {
            ((ResImporter) importRunnable).finish();
            try {
                importThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Blocks until the running import ends on its own; it does not ask the import to stop.
     */
    public static void waitForResImport() {
        if (importThread != null && importRunnable != null && importThread.isAlive()) {
            try {
                importThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the live map of the latest importer, or null before any import has started. While an
     * import runs the map is still growing, so call waitForResImport first to get the full result.
     */
    public static TreeMap<Integer, ArrayList<String>> getImportedResources() {
        if (importRunnable == null)
            return null;
        return ((ResImporter) importRunnable).getSwitchesMap();
    }

    /**
     * startupDelay is in milliseconds and is waited once, before the first round. The call is
     * ignored while an updater is alive, even if els differs.
     */
    public static void startUpdate(ArrayList<IElement> els, int startupDelay) {
        if (updateThread == null || !updateThread.isAlive()) {
            updateThread = new Thread(updateRunnable = new Updater(els, startupDelay));
            updateThread.start();
        }
    }

    public static void stopUpdate() {
        if (updateThread != null && updateRunnable != null && updateThread.isAlive()) {
            ((Updater) updateRunnable).finish();
            try {
                updateThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ignored while a single-switch poller is alive, so the switch already being polled keeps
     * running in place of sw.
     */
    public static void startSingleUpdate(ISwitch sw) {
        if (singleupdateThread == null || !singleupdateThread.isAlive()) {
            singleupdateThread = new Thread(singleupdateRunnable = new SingleUpdater(sw));
            singleupdateThread.start();
        }
    }

    /**
     * Has an effect only while the poller thread is alive: its next pause, after the current
     * exchange, is skipped and the switch is queried again at once.
     */
    public static void skipSingleUpdate() {
        if (singleupdateThread != null && singleupdateRunnable != null && singleupdateThread.isAlive()) {
            ((SingleUpdater) singleupdateRunnable).skip();
        }
    }

    public static void stopSingleUpdate() {
        if (singleupdateThread != null && singleupdateRunnable != null && singleupdateThread.isAlive()) {
            ((SingleUpdater) singleupdateRunnable).finish();
            try {
                singleupdateThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static void waitForUpdate() {
        if (updateThread != null && updateRunnable != null && updateThread.isAlive()) {
            try {
                updateThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static void waitForSingleUpdate() {
        if (singleupdateThread != null && singleupdateRunnable != null && singleupdateThread.isAlive()) {
            try {
                singleupdateThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Fire-and-forget: each call starts a new thread that waits for TALK_SEM, and so queues behind
     * any poller's exchange. The thread sends the action and reads one reply, which it discards.
     * Errors are only logged and are never reported to the caller or to listeners.
     */
    public static void sendAction(final String action) {
        new Thread() {
            @Override
            public void run() {
                try {
                    TALK_SEM.acquire();
                    Log.e("NexoTalk", "sendAction(" + action + ")");
                    Communication.send("@00000000:" + action);
                    // Consumes the reply to the action before TALK_SEM is handed on.
                    Communication.read();
                    TALK_SEM.release();
                } catch (IOException e) {
                    // Each catch releases the permit, so a failed exchange does not lock every
                    // other sender out of the link.
                    TALK_SEM.release();
                    Log.e("NexoTalk.AskForUpdate()", e.getMessage());
                } catch (InterruptedException e) {
                    TALK_SEM.release();
                    Log.e("NexoTalk.AskForUpdate()", e.getMessage());
                }
            }
        }.start();

    }

    /**
     * Sends an action, then the switch's update command, then polls with "get" until sw accepts a
     * reply, all inside one TALK_SEM hold. Because of this, no poller can take the reply meant for
     * this switch. The listeners here are notified with finish true, unlike in Updater, which
     * passes false.
     */
    public static void sendActionAndUpdate(final ISwitch sw, final String action) {
        new Thread() {
            @Override
            public void run() {
                try {
                    TALK_SEM.acquire();
                    Log.e("NexoTalk", "sendAction(" + action + ")");
                    Communication.send("@00000000:" + action);
                    Communication.read();
                    Thread.sleep(100);
                    Communication.send("@00000000:" + sw.getUpdateCommand());
                    Thread.sleep(40);
                    String resp = Communication.read();
                    // Gives up after at most 8 rounds. Each round waits 100 ms and then makes up
                    // to three reads 40 ms apart, so the worst case is 8 × (100 + 3 × 40) = 1760
                    // ms of sleeping plus I/O time.
                    for (int i = 0; i < 8; i++) {

                        Thread.sleep(100);
                        Communication.send("@00000000:get\0");
                        for (int j = 0; j < 3; j++) {
                            Thread.sleep(40);
                            resp = Communication.read();
                            if (resp != null) break;
                        }
                        if (resp != null) {

                            // parseResp returning false means the reply was not for sw. The outer
                            // loop then sends another "get" instead of stopping.
                            if (sw.parseResp(resp)) {

                                if (!sw.isUpdated()) {
                                    sw.setUpdated(true);
                                    notifyListeners(sw, true);
                                }
                                // Compares two state slots of the same switch, not the old state
                                // against the new one. Listeners are notified again whenever slots
                                // 0 and 1 differ.
                                if (!sw.getState(0).equals(sw.getState(1))) {
                                    Log.e("NexoTalk", "sendActionAndUpdate: " + sw.getState(0) + " ?= " + sw.getState(1));
                                    notifyListeners(sw, true);
                                }
                                break;
                            }
                        }

                    }
                    // resp holds the last reply read, or null if none of the reads returned
                    // anything.
                    Log.e("NexoTalk.sendAction()", "resp = " + resp);

                    TALK_SEM.release();
                } catch (IOException e) {
                    TALK_SEM.release();
                    Log.e("NexoTalk.AskForUpdate()", e.getMessage());
                } catch (InterruptedException e) {
                    TALK_SEM.release();
                    Log.e("NexoTalk.AskForUpdate()", e.getMessage());
                }
            }
        }.start();

    }

    /**
     * Ignored while a keep-alive thread is already alive.
     */
    public static void startAwakeTransmission() {
        if (satThread == null || !satThread.isAlive()) {
            satThread = new Thread(satRunnable = new StayAwakeTransmission());
            satThread.start();
        }
    }

    public static void stopAwakeTransmission() {
        if (satThread != null && satRunnable != null && satThread.isAlive()) {
            ((StayAwakeTransmission) satRunnable).finish();
            try {
                satThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only one watcher runs at a time; a second call while it is alive does nothing.
     */
    public static void startCheckConnection() {
        if (checkconnThread == null || !checkconnThread.isAlive()) {
            checkconnThread = new Thread(checkconnRunnable = new CheckConnection());
            checkconnThread.start();
        }
    }

    public static void stopCheckConnection() {
        if (checkconnThread != null && checkconnRunnable != null && checkconnThread.isAlive()) {
            ((CheckConnection) checkconnRunnable).finish();
            try {
                checkconnThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts, to the UI handler, the dismissal of any old dialog and the creation of a new one,
     * then starts the worker. Handler posts run in order, so the worker's own first post, which
     * shows the dialog, runs after the dialog has been created. The parameter hides the static
     * context field.
     */
    public static void startAutoReconnect(final Context context) {
        if (arecThread == null || !arecThread.isAlive()) {
            if (autoReconnectDialog != null) {
                NexoVision.handler.post(new Runnable() {
                    public void run() {
                        autoReconnectDialog.dismiss();
                    }
                });
            }
            NexoVision.handler.post(new Runnable() {
                public void run() {
                    autoReconnectDialog = new ProgressDialog(context);
                }
            });
            arecThread = new Thread(arecRunnable = new AutoReconnect(context));
            arecThread.start();
        }
    }

    /**
     * Blocks the caller until the reconnect thread ends. That happens only after its current
     * one-second sleep or connect attempt returns.
     */
    public static void stopAutoReconnect() {
        if (arecThread != null && arecRunnable != null && arecThread.isAlive()) {
            ((AutoReconnect) arecRunnable).finish();
            try {
                arecThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops and joins the single-switch poller, the list poller and the keep-alive sender. The
     * import, the connection watcher and auto reconnect are left running. The wait calls return at
     * once once the matching stop has already joined.
     */
    public static void cleanUpAllTalks() {
        stopSingleUpdate();
        waitForSingleUpdate();
        stopUpdate();
        waitForUpdate();
        stopAwakeTransmission();
    }

    /**
     * Opens nothing. It only reports Communication.isConnected() to the listeners.
     */
    public static void connect() {
        notifyListenersAbtConnectionStatus();
    }

    /**
     * Stops the pollers first so they give up TALK_SEM, then takes TALK_SEM so the port is not
     * closed in the middle of any other exchange. It does not stop the import, the connection
     * watcher or auto reconnect. CheckConnection calls this from its own thread, where joining its
     * own thread would never return.
     */
    public static void disconnect(boolean reconnect) {
        Log.e("NexoTalk", "---------------- disconnect");
        NexoTalk.stopUpdate();
        Log.e("NexoTalk", "---------------- stopUpdate");
        NexoTalk.waitForUpdate();
        Log.e("NexoTalk", "---------------- waitForUpdate");
        NexoTalk.stopSingleUpdate();
        Log.e("NexoTalk", "---------------- stopSingleUpdate");
        NexoTalk.waitForSingleUpdate();
        Log.e("NexoTalk", "---------------- waitForSingleUpdate");
        NexoTalk.stopAwakeTransmission();
        Log.e("NexoTalk", "---------------- stopAwakeTransmission");
        try {
            TALK_SEM.acquire();
            try {
                // A failure to close is only printed; listeners are still told the new status
                // right after.
                Communication.ClosePort();
            } catch (IOException e) {
                e.printStackTrace();
            }
            notifyListenersAbtConnectionStatus();
            // The reconnect is started while TALK_SEM is still held, but it only starts a thread,
            // so it does not wait on the link.
            if (reconnect && NexoTalk.getContext() != null) {
                NexoTalk.startAutoReconnect(NexoTalk.getContext());
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        TALK_SEM.release();
    }

    /**
     * Must be set before disconnect(true) can start a reconnect.
     */
    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Callbacks run on whichever thread triggers them, mostly the background workers, and always
     * while LIST_SEM is held. Any UI work done in them has to be posted to the UI thread.
     */
    public interface NexoTalkListener {
        /**
         * el is null with finish true at the end of a polling round. Otherwise el is the element
         * whose state was just parsed.
         */
        void onStatusUpdate(IElement el, boolean finish);

        void onImport(int type, int iterator);

        void onImportEnd(ArrayList<Integer> types);

        void connectionStatus(boolean connected);
    }

    /**
     * Watches the link once per second and turns a lost connection or a network change into
     * disconnect(true).
     */
    public static class CheckConnection implements Runnable {
        private boolean finish = false;

        public CheckConnection() {
        }

        public void run() {
            Log.d("NexoTalk", "CheckConnection.run()");
            // Resetting the flag here discards any finish() call made before run() started.
            finish = false;
            // Each second it checks that the app still reports a connection, as long as the
            // network stays online with the same type. If finish is set, it returns without
            // calling disconnect, and connType is reset to -1.
            while (Communication.isOnline() && !Communication.connTypeChanged()) {
                if (!finish && Connection.isConnected()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                } else if (finish) {
                    // A requested stop skips disconnect, so the link stays open.
                    Communication.connType = -1;
                    return;
                } else {
                    break;
                }
            }
            // Network went offline, its type changed or the link was lost: drop the link and try
            // to reconnect
            NexoTalk.disconnect(true);
            // Reset again after disconnect, so the next watcher starts with no remembered
            // connection type.
            Communication.connType = -1;
        }

        public void finish() {
            finish = true;
        }

    }

    /**
     * Sends "!\0" about every 5 seconds while connected: 25 sleeps of 200 ms each add up to 5000
     * ms. Checking the stop condition after every 200 ms sleep means stopAwakeTransmission waits
     * at most about that long.
     */
    public static class StayAwakeTransmission implements Runnable {
        private boolean finish = false;

        public StayAwakeTransmission() {
        }

        public void run() {
            Log.d("NexoTalk", "StayAwakeTransmission.run()");
            finish = false;
            while (!finish && Connection.isConnected()) {
                try {
                    Log.d("NexoTalk", "StayAwakeTransmission.run(): acq");
                    // TALK_SEM is held only for the send; this ping reads no reply.
                    TALK_SEM.acquire();
                    Communication.send("!\0");
                    TALK_SEM.release();
                    Log.d("NexoTalk", "StayAwakeTransmission.run(): send !");
                    for (int i = 0; i < 25; i++) {
                        Thread.sleep(200);
                        if (finish || !Connection.isConnected()) {
                            return;
                        }
                    }
                } catch (IOException e) {
                    // After an error the outer loop tries again immediately, without the 5-second
                    // pause.
                    TALK_SEM.release();
                    Log.e("NexoTalk.StayAwakeTransmission()", e.getMessage());
                } catch (InterruptedException e) {
                    TALK_SEM.release();
                    Log.e("NexoTalk.StayAwakeTransmission()", e.getMessage());
                }
            }
        }

        public void finish() {
            finish = true;
        }
    }

    /**
     * Downloads, type by type, the entry strings the controller reports for each requested type,
     * one request per entry, into switches. Each entry is announced through onImport, and
     * onImportEnd follows when the loop ends normally.
     */
    public static class ResImporter implements Runnable {
        /**
         * Maps each type to its entries in the order they were accepted. Being a TreeMap, it
         * iterates types in ascending order, not in request order.
         */
        public TreeMap<Integer, ArrayList<String>> switches = null;
        private boolean finish = false;
        private int startupDelay = 0;
        private ArrayList<Integer> types = null;
        /**
         * type_index is the position within types that is being fetched, and iterator is the index
         * of the next entry to request within that type.
         */
        private int type_index = 0;
        private int iterator = 0;

        public ResImporter(int startupDelay, ArrayList<Integer> types) {
            switches = new TreeMap<Integer, ArrayList<String>>();
            this.startupDelay = startupDelay;
            this.types = types;
        }

        public TreeMap<Integer, ArrayList<String>> getSwitchesMap() {
            return switches;
        }

        /**
         * types must hold at least one element: an empty list makes types.get(0) below throw
         * IndexOutOfBoundsException, and a null list throws NullPointerException.
         */
        public void run() {
            finish = false;
            // The request below asks for one entry: the entry at index "iterator" of the type at
            // types[type_index]. Each accepted entry advances iterator. The "~T <type> <count>"
            // reply moves on to the next type and resets iterator to 0.
            try {
                Thread.sleep(startupDelay);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            // The first type's list is created here; each later type's list is created when the
            // end marker for the previous type arrives.
            switches.put(types.get(type_index), new ArrayList<String>());
            while (!finish) {
                if (finish || !Connection.isConnected()) {
                    return;
                }
                try {
                    TALK_SEM.acquire();
                    Log.d("NexoTalk.ResImporter()", "@00000000:system T " + types.get(type_index) + " " + iterator + " ?\0");
                    // For example, with types [3, 7], type_index 0 and iterator 2, this sends
                    // "@00000000:system T 3 2 ?\0".
                    Communication.send("@00000000:system T " + types.get(type_index) + " " + iterator + " ?\0");
                    Thread.sleep(40);
                    // This first read takes any immediate reply; resp is overwritten by the reads
                    // inside the loop before it is examined.
                    String resp = Communication.read();
                    // At most 8 "get" rounds, each a 40 ms wait followed by up to three reads 40
                    // ms apart, which is up to 1280 ms of sleeping per request.
                    for (int i = 0; i < 8; i++) {

                        Thread.sleep(40);
                        Communication.send("@00000000:get\0");
                        Log.d("NexoTalk.ResImporter()", "@00000000:get\0");
                        for (int j = 0; j < 3; j++) {
                            if (finish || !Connection.isConnected()) {
                                TALK_SEM.release();
                                return;
                            }
                            Thread.sleep(40);
                            resp = Communication.read();
                            if (resp != null) break;
                        }
                        Log.d("NexoTalk.ResImporter()", "resp = " + resp);
                        // The text "SO_TIMEOUT" is treated the same as no reply, so the loop moves
                        // on to another "get".
                        if (resp != null && !resp.equals("SO_TIMEOUT")) {
                            // An empty payload ends this request. iterator is unchanged, so the
                            // next pass of the outer loop sends the same request again.
                            if (resp.equals("~00000000:")) {
                                break;
                            }

                            if (finish || !Connection.isConnected()) {
                                TALK_SEM.release();
                                return;
                            }

                            // "~T <type> <count>" marks the end of the current type's list
                            if (resp.matches("~00000000:~T [0-9]+ [0-9]+")) {
                                Log.d("NexoTalk", "ResImporter: " + iterator + " [" + resp + "] END");
                                type_index++;
                                // The import finishes when the last type is reached, whether or
                                // not the number of entries read (iterator) matches the reported
                                // count, as it moves on from any other type.
                                if (type_index >= types.size()) {
                                    finish = true;

                                } else if (type_index < types.size()) {
                                    switches.put(types.get(type_index), new ArrayList<String>());

                                }
                                // Clearing iterator makes the next request ask for entry 0 of the
                                // next type.
                                iterator = 0;
                                break;
                            }

                            if (resp.matches("~00000000:~T [0-9]+ [0-9]+ .*")) {
                                // The limit of 4 keeps spaces in the name. "~00000000:~T 3 2
                                // Living room" splits into "~00000000:~T", "3", "2" and "Living
                                // room". The index in s[2] is not checked against iterator.
                                String s[] = resp.split(" ", 4);
                                String type = s[1];
                                String src = s[3];
                                Log.d("NexoTalk", "ResImporter: " + iterator + " [" + resp + "][" + src + "]");
                                // A reply for another type is dropped. The break then makes the
                                // outer loop send the same request again.
                                if ((src != null && types.get(type_index).equals(Integer.parseInt(type)))) {
                                    switches.get(types.get(type_index)).add(src);
                                    notifyListenersAbtImport(types.get(type_index), iterator);
                                    iterator++;
                                }
                                break;
                            }

                        }
                    }

                    TALK_SEM.release();
                } catch (IOException e) {
                    TALK_SEM.release();
                } catch (InterruptedException e) {
                    TALK_SEM.release();
                }
            }
            // Reached when the loop condition sees finish, either after the last type or after
            // stopResImport. The returns taken on finish inside an exchange, or on a dropped
            // connection, skip this, so a stopped import may end without onImportEnd.
            notifyListenersAbtImportEnd(types);
            Log.e("NexoTalk", "ResImporter - FINISH");
        }

        public void finish() {
            finish = true;
        }
    }

    /**
     * Polls one switch again and again, pausing twice the configured polling interval between
     * cycles unless skip() has been called.
     */
    public static class SingleUpdater implements Runnable {
        private boolean finish = false;
        private boolean skip = false;
        private ISwitch sw = null;

        public SingleUpdater(ISwitch sw) {
            this.sw = sw;
        }

        public void run() {
            finish = false;
            while (!finish && Connection.isConnected()) {

                // With a null switch this check fails on every pass and nothing is sent.
                if (sw instanceof ISwitch) {
                    try {
                        TALK_SEM.acquire();
                        Log.d("NexoTalk.SingleUpdater()", "----------- SW: " + sw.getName());
                        Communication.send("@00000000:" + sw.getUpdateCommand());
                        Log.d("NexoTalk.SingleUpdater()", "@00000000:" + sw.getUpdateCommand());
                        Thread.sleep(40);
                        String resp = Communication.read();
                        for (int i = 0; i < 8; i++) {

                            Thread.sleep(100);
                            Communication.send("@00000000:get\0");
                            Log.d("NexoTalk.SingleUpdater()", "@00000000:get\0");
                            for (int j = 0; j < 3; j++) {
                                Thread.sleep(40);
                                resp = Communication.read();
                                if (resp != null) break;
                            }
                            Log.d("NexoTalk.SingleUpdater()", "resp = " + resp);
                            if (resp != null) {
                                // An empty payload ends this cycle's "get" rounds early.
                                if (resp.equals("~00000000:")) {
                                    break;
                                }
                                // A reply that sw rejects is not offered to any other element. It
                                // only triggers a round-end notification, and another "get"
                                // follows.
                                if (sw.parseResp(resp)) {
                                    sw.setUpdated(true);
                                    notifyListeners(sw, false);
                                } else {
                                    notifyListeners(null, true);
                                }

                            }
                        }

                        TALK_SEM.release();
                        if (skip) {
                            // A skip request is used up after one cycle.
                            skip = false;
                        } else {
                            // "pref_pollingfreq" is stored as text and read in milliseconds. For
                            // example, "500" gives a 1000 ms pause. When the preference is unset,
                            // the first entry of PollingFreqValueList is used.
                            Thread.sleep(Integer.parseInt(
                                    NexoVision.sharedPrefs.getString("pref_pollingfreq", NexoVision.PollingFreqValueList.get(0))) * 2);
                        }
                    } catch (IOException e) {
                        TALK_SEM.release();
                        Log.e("NexoTalk.AskForUpdate()", e.getMessage());
                    } catch (InterruptedException e) {
                        TALK_SEM.release();
                        Log.e("NexoTalk.AskForUpdate()", e.getMessage());
                    }
                }
            }
        }

        public void finish() {
            finish = true;
        }

        public void skip() {
            skip = true;
        }

    }

    /**
     * Walks the element list over and over. For each switch it waits the polling interval, sends
     * the switch's update command and polls with "get" for replies. Logic elements are never
     * queried themselves; they only receive replies that the current switch rejects. A null, true
     * notification follows each full pass.
     */
    public static class Updater implements Runnable {
        /**
         * volatile, so a finish() call from another thread is seen by this loop.
         */
        private volatile boolean finish = false;
        private ArrayList<IElement> elements = null;
        private int startupDelay = 0;

        public Updater(ArrayList<IElement> els, int startupDelay) {
            elements = els;
            this.startupDelay = startupDelay;
        }

        public void run() {
            finish = false;
            try {
                Thread.sleep(startupDelay);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            while (!finish) {
                // With a null list nothing is polled and no round notifications are sent.
                if (elements != null) {
                    for (IElement el : elements) {
                        if (finish || !Connection.isConnected()) {
                            return;
                        }
                        if (el instanceof ISwitch) {
                            ISwitch sw = (ISwitch) el;
                            try {
                                // The sleep comes before TALK_SEM is acquired, so other senders
                                // can use the link during the interval. For example, with "250"
                                // and 4 switches, one pass takes at least 1 s.
                                Thread.sleep(Integer.parseInt(
                                        NexoVision.sharedPrefs.getString("pref_pollingfreq", NexoVision.PollingFreqValueList.get(0))));
                                TALK_SEM.acquire();
                                Log.d("NexoTalk.Updater()", "----------- SW: " + sw.getName());
                                Communication.send("@00000000:" + sw.getUpdateCommand());
                                Log.d("NexoTalk.Updater()", "@00000000:" + sw.getUpdateCommand());
                                Thread.sleep(40);
                                String resp = Communication.read();
                                for (int i = 0; i < 8; i++) {

                                    Thread.sleep(40);
                                    Communication.send("@00000000:get\0");
                                    Log.d("NexoTalk.Updater()", "@00000000:get\0");
                                    for (int j = 0; j < 3; j++) {
                                        if (finish || !Connection.isConnected()) {
                                            TALK_SEM.release();
                                            return;
                                        }
                                        Thread.sleep(40);
                                        resp = Communication.read();
                                        if (resp != null) break;
                                    }
                                    Log.d("NexoTalk.Updater()", "resp = " + resp);
                                    if (resp != null && !resp.equals("SO_TIMEOUT")) {
                                        if (resp.equals("~00000000:")) {
                                            break;
                                        }

                                        if (sw instanceof ISwitch) {
                                            // Captured before parsing, so a change is detected by
                                            // comparing the state before and after this reply.
                                            Integer old_state = sw.getState(0);
                                            if (sw.parseResp(resp)) {
                                                Log.d("NexoTalk", "Updater - parseResp(resp) == true");
                                                if (!sw.isUpdated()) {
                                                    Log.d("NexoTalk", "Updater - ((ISwitch)sw).setUpdated(true) 1");
                                                    sw.setUpdated(true);
                                                    // The first accepted reply marks the switch as
                                                    // updated and always notifies, even when the state
                                                    // did not change.
                                                    notifyListeners(sw, false);
                                                }
                                                if (!sw.getState(0).equals(old_state)) {
                                                    Log.e("NexoTalk", "Updater: " + sw.getState(0) + " ?= " + sw.getState(1));
                                                    notifyListeners(sw, false);
                                                }
                                            } else {
                                                // Response belongs to another element; hand it to whichever one accepts it
                                                for (IElement el2 : elements) {
                                                    if (finish || !Connection.isConnected()) {
                                                        TALK_SEM.release();
                                                        return;
                                                    }
                                                    // Compared with el2's own state from before its parse
                                                    final Integer old_state2 = el2 instanceof ISwitch ? ((ISwitch) el2).getState(0) : null;
                                                    if (el2 != null && el2 instanceof ISwitch && ((ISwitch) el2).parseResp(resp)) {
                                                        Log.d("NexoTalk", "Updater - parseResp(resp) == true");
                                                        if (!((ISwitch) el2).isUpdated()) {
                                                            Log.d("NexoTalk", "Updater - ((ISwitch)sw).setUpdated(true) 2");
                                                            ((ISwitch) el2).setUpdated(true);
                                                            notifyListeners(el2, false);
                                                        }
                                                        if (!((ISwitch) el2).getState(0).equals(old_state2)) {
                                                            Log.e("NexoTalk", "Updater: " + ((ISwitch) el2).getState(0) + " ?= " + ((ISwitch) el2).getState(1));
                                                            notifyListeners(el2, false);
                                                        }
                                                        // Only the first switch that accepts the reply gets
                                                        // it. A Logic element that accepts it does not stop
                                                        // the search, so later elements may parse the same
                                                        // reply too.
                                                        break;
                                                    }
                                                    if (el2 != null && el2 instanceof Logic && ((Logic) el2).parseResp(resp)) {
                                                        Log.d("NexoTalk", "Updater - Logic.parseResp(resp) == true");
                                                        notifyListeners(el2, false);
                                                    }

                                                }
                                            }

                                        }
                                    }
                                }

                                TALK_SEM.release();

                            } catch (IOException e) {
                                TALK_SEM.release();
                                Log.e("NexoTalk.AskForUpdate()", e.getMessage());
                            } catch (InterruptedException e) {
                                TALK_SEM.release();
                                Log.e("NexoTalk.AskForUpdate()", e.getMessage());
                            }
                        }
                    }
                    // Tells listeners one full pass over the list has ended.
                    notifyListeners(null, true);
                }
            }
            Log.e("NexoTalk", "Updater - FINISH");
        }

        public void finish() {
            finish = true;
        }
    }

    /**
     * Makes up to 16 reconnect attempts, each after a 10-second countdown shown in
     * autoReconnectDialog. It reads the last saved address and password from preferences, and it
     * stops at the first success or when Cancel is pressed.
     */
    public static class AutoReconnect implements Runnable {
        /**
         * These are fields rather than locals so the anonymous Runnables posted to the UI handler
         * can read them. The dialog shows their values as they stand when each post runs.
         */
        int i = 0;
        int j = 0;
        private boolean finish = false;
        /**
         * Set around the connect call; the spin loop at the top of each attempt waits while it is
         * true.
         */
        private boolean wait = false;
        final Context context;

        public AutoReconnect(Context ctx) {
            context = ctx;
        }


        public void run() {
            finish = false;
            j = 0;
            // j counts attempts. Sixteen failed attempts take at least 16 × 10 s = 160 s of
            // countdown.
            while (j < 16 && !finish) {
                while (wait) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Each attempt reinstalls the Cancel button, which calls stopAutoReconnect, and
                // shows the dialog again.
                NexoVision.handler.post(new Runnable() {
                    public void run() {
                        autoReconnectDialog.setButton(context.getString(R.string.CANCEL),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        NexoTalk.stopAutoReconnect();
                                    }
                                });
                        autoReconnectDialog.setMessage("Wait for reconnect...");
                        autoReconnectDialog.show();
                    }
                });
                try {
                    // Ten one-second ticks. The message counts down from 10 to 1, and the finish
                    // check lets Cancel end the wait within about one second.
                    for (i = 0; i < 10 && !finish; i++) {
                        NexoVision.handler.post(new Runnable() {
                            public void run() {
                                autoReconnectDialog.setMessage("Please wait. Reconnecting (" + j + ") in " + (10 - i) + " seconds...");
                            }
                        });
                        Thread.sleep(1000);
                    }
                    if (finish) break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!finish) {
                    // With no saved address or password the thread returns at once, skipping the
                    // dismissal posted at the end.
                    if (NexoVision.sharedPrefs.getString("pref_systemlastip", "").length() < 1
                            || NexoVision.sharedPrefs.getString("pref_systemlastpass", "").length() < 1) {
                        return;
                    } else {
                        // The saved value is split at ":". For example, "abc:5000" gives ip "abc"
                        // and port "5000", while "abc" alone keeps the default port "1024".
                        String ip_port[] = NexoVision.sharedPrefs.getString("pref_systemlastip", "").split(":");
                        ip = "";
                        port = "1024";
                        if (ip_port.length > 0) ip = ip_port[0];
                        if (ip_port.length > 1) port = ip_port[1];
                        wait = true;
                        NexoVision.handler.post(new Runnable() {
                            public void run() {
                                if (autoReconnectDialog != null) autoReconnectDialog.dismiss();
                            }
                        });
                        // Success is judged by Communication.isConnected() right after this call
                        // returns.
                        Connection.connect(ip, port, NexoVision.sharedPrefs.getString("pref_systemlastpass", ""), false, NexoTalk.getContext(), NexoVision.handler, NexoVision.connectDialog);
                        if (Communication.isConnected()) {
                            // Reports the new connection to listeners and ends the retry loop.
                            NexoTalk.connect();
                            finish = true;
                        }
                        wait = false;
                    }
                }
                // Counts every attempt, failed or not, and the count appears in the next countdown
                // message.
                j++;
            }
            // Reached after success, cancel or 16 failed attempts, and closes the dialog in each
            // case.
            NexoVision.handler.post(new Runnable() {
                public void run() {
                    if (autoReconnectDialog != null) autoReconnectDialog.dismiss();
                }
            });
        }

        public void finish() {
            finish = true;
        }
    }

}
