package lanvirel;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.AppConfig;
import unnamed.CameraCanvas;
import unnamed.ImageDownloadThread;
import unnamed.ListLoader;
import unnamed.SplashCanvas;
import unnamed.SpinnerCanvas;
import unnamed.StringUtils;
import unnamed.Strings;

/** 
 * PSFX MIDlet
 */
public class PSFX extends MIDlet implements CommandListener {
    //reusable labels and commands    
    private static final String appTitle = AppConfig.getProperty("TITLE");
    private static final String errorTitle = Strings.getMessage("ERROR2");
    
    private static final String settingsLabel = Strings.getMessage("SETTINGS");
    private static final String helpLabel = Strings.getMessage("HELP");
    private static final String aboutLabel = Strings.getMessage("ABOUT");
    private static final String exitLabel = Strings.getMessage("EXIT");
    private static final String backLabel = Strings.getMessage("BACK");
    private static final String selectLabel = Strings.getMessage("SELECT");
    private static final String cancelLabel = Strings.getMessage("CANCEL");
    private static final String saveLabel = Strings.getMessage("SAVE");
       
    private static final Command settingsCommand = new Command(settingsLabel, Command.SCREEN, 1);
    private static final Command helpCommand = new Command(helpLabel, Command.SCREEN, 2);
    private static final Command aboutCommand = new Command(aboutLabel, Command.SCREEN, 3);
    private static final Command exitCommand = new Command(exitLabel, Command.BACK, 4);
    private static final Command backCommand = new Command(backLabel, Command.BACK, 2);
    private static final Command selectCommand = new Command(selectLabel, Command.SCREEN, 1);
    private static final Command cancelCommand = new Command(cancelLabel, Command.CANCEL, 1);
    private static final Command saveCommand = new Command(saveLabel, Command.SCREEN, 1);
    
    private static final String imageChoicesText = Strings.getMessage("CBO_IMAGE");    
    private static final String helpText = Strings.getMessage("HELP_TEXT");
    private static final String aboutUsText = Strings.getMessage("ABOUT_US");
    private static final String copyright1Text = Strings.getMessage("COPYRIGHT1");
    private static final String copyright2Text = Strings.getMessage("COPYRIGHT2");
    private static final String versionLabel = Strings.getMessage("VERSION");
    
    //cached app display
    private Display display;
    //cached listloader
    private ListLoader listLoader;
    //background color
    private int backColor;
    //foreground color
    private int foreColor;
    //highlighted border color
    private int borderColor;
    //cached highlighted text color
    private int highlightColor;
    //cached focus color
    private int focusColor;
    //cached spinner canvas
    private SpinnerCanvas progressCanvas;
    //choices group items
    private String[] choiceItems;
    //last active screen
    private Displayable previousScreen;
    //flag indicating whether app just started
    private boolean started;
    //locale indicator, static
    private String locale;
    //cached splash screen
    private SplashCanvas splashScreen;
    //cached image loader
    private ImageDownloadThread imageLoader;
    //cached camera canvas
    private CameraCanvas cameraCanvas;
    //current camera image
    private Image image;  
    //camera count
    private int cameraCount;
    //camera names cached
    private String[] cameraNames;
    //camera media urls cached
    private String[] cameraUrls;
    //cached about form
    private Form aboutForm;
    //cached version
    private String version;
    //cached alert screen
    private Alert alert;
    //cached chooice group for image settings
    private ChoiceGroup imageModeChoiceGroup;
    //how the image fills the canvas, an index into the image choices
    private int imageMode;
    //cached help form
    private Form helpForm;
    //cached settings form
    private Form settingsForm;
    
    //MIDlet related
    /**
     * Main Application entry point.
     */
    public void startApp() {
        //init display
        if (display == null) {
            display = Display.getDisplay(this);

            //default color scheme
            backColor = display.getColor(Display.COLOR_BACKGROUND);
            foreColor = display.getColor(Display.COLOR_FOREGROUND);
            borderColor = display.getColor(Display.COLOR_HIGHLIGHTED_BORDER);            
            highlightColor = display.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND);
            focusColor = display.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND);
        }

        //create listloader
        if (listLoader == null) {
            // The loader threads are created again here after exit() nulls them. pauseApp only
            // cancels pending requests, so the same threads are reused on resume.
            listLoader = new ListLoader(this, getProgressCanvas());
            listLoader.start();
        }
        
        //create imageloader
        if (imageLoader == null) {
            imageLoader = new ImageDownloadThread(this, AppConfig.getProperty("IMAGE_URL"));
            imageLoader.start();
        }

        //retrieve version
        if (version == null) {
            version = getAppProperty("MIDlet-Version");
        }

        //retrieve locale
        if (locale == null) {
            locale = System.getProperty("microedition.locale");
        }

        //read settings from rms
        readSettings();

        //if in initial condition
        if (started == false) {
            // The splash screen is shown only on the first start; a resume after pauseApp returns
            // to the camera canvas.
            started = true;
            display.setCurrent(getSplashScreen());
        //else show camera canvas
        } else {
            display.setCurrent(getCameraCanvas());
        }
    }

    public void pauseApp() {
        log("Application paused.");
        //kill listloader
        stopListLoader(false);

        //kill imageloader
        stopImageLoader(false);
    }

    public void destroyApp(boolean unconditional) {
    }

    //inherited from Command Listener
    /**
     * Command event handler for app screens
     */
    public void commandAction(Command c, Displayable s) {
        if (c == exitCommand) {
            exit();
        } else if (c == cancelCommand) {
            //if load cameras negative response, cancel back or exit
            stopListLoader(false);

            if (previousScreen != null) {
                display.setCurrent(previousScreen);
            } else {
                exit();
            }
        } else if (c == backCommand) {
            display.setCurrent(getCameraCanvas());
        } else if (c == settingsCommand) {
            //temporary stop thread for optimum use of connection
            //for main functionality
            stopImageLoader(false);

            //set no auto update for camera canvas
            cameraCanvas.setAnimating(false);

            display.setCurrent(getSettingsForm());
        } else if (c == helpCommand) {
            display.setCurrent(getHelpForm());
        } else if (c == aboutCommand) {
            display.setCurrent(getAboutForm());
        } else if (c == saveCommand) {
            // The index chosen in settings becomes the image mode and is stored before the
            // canvas is reset to it.
            imageMode = imageModeChoiceGroup.getSelectedIndex();

            //write default image setting
            saveSettings();

            cameraCanvas.setAnimating(false);

            //clear transition items
            cameraCanvas.clearImage();

            //reset imager wipe works as clear
            cameraCanvas.setMode(imageMode);

            //display camera canvas
            display.setCurrent(getCameraCanvas());
        } else if (c == selectCommand) {
            //clear image canvas
            cameraCanvas.clearImage();

            //start downloading a camera image
            requestCameraImage(cameraCanvas.getSelectedIndex());
        } else {
            log("Unrecognised command.");
        }
    }

    /**
     * Utility method for logging issues.
     */
    public void log(String s) {
    }

    //cameramap related
    /**
     * Wrapper method for making camera feeds download calls.
     */
    public void requestCameraImage(int id) {
        if (imageLoader != null) {
            //stop imager, prevent overflow
            stopImageLoader(false);

            //set no auto update for camera canvas
            cameraCanvas.setAnimating(false);

            //clear imager, indicate work
            cameraCanvas.clearImage();

            // Asks the server for an image sized to the canvas. A 176x208 canvas, for example,
            // yields the query for width 176 and height 208, appended straight to the camera url.
            String[] names = {"width", "height"};            
            String[] values = {Integer.toString(cameraCanvas.getImageWidth()), Integer.toString(cameraCanvas.getImageHeight())};
            String media = StringUtils.buildQuery(names, values);
            // id indexes cameraUrls directly, so it must be below cameraCount and the camera list
            // must already be loaded, or this throws.
            String url = cameraUrls[id] + media;
            imageLoader.setQuery(url);

            //set update to true
            cameraCanvas.setAnimating(true);

            //download image
            imageLoader.request();
        }
    }

    /**
     * Central response handler.
     */
    public void handleResponse(String msg, int requestId) {
        // "No Response" is a sentinel for a request that finished without data; it goes back to
        // the camera canvas without alerting. A null msg means no connection, and the app shuts
        // down through the verify alert.
        if (msg != null && !msg.equals("No Response")) {
            String[] rows = null;
            switch (requestId) {
                case 1: //retrieve cameras

                    // Splits the list response on "|"; rows[1] holds the camera count and rows[2]
                    // up to the second-to-last row hold "name,url" pairs. The last row is never
                    // read as a camera.
                    rows = StringUtils.split(msg, "|", 1);
                    cameraCount = StringUtils.parseIntSafe(rows[1]);
                    String[] pair;

                    if (cameraCount > 0) {
                        //create buffers
                        cameraNames = new String[cameraCount];
                        cameraUrls = new String[cameraCount];
                        int j = 0;

                        // j fills the name and url buffers from 0 while i walks rows from 2. If
                        // the response holds more pairs than cameraCount, j runs past the arrays
                        // and throws. With fewer pairs, the trailing slots stay null.
                        for (int i = 2; i < rows.length - 1; i++) {
                            // Each camera row splits on the first-level comma: pair[0] is the
                            // display name, pair[1] is the media url that requestCameraImage later
                            // extends with a query.
                            pair = StringUtils.split(rows[i], ",", 1);
                            cameraNames[j] = pair[0];
                            cameraUrls[j] = pair[1];
                            j++;
                        }

                        //wipe
                        rows = null;
                        
                        display.setCurrent(getCameraCanvas());
                    } else {
                        // A count of zero or less leaves cameraNames and cameraUrls as they were,
                        // so the canvas built here may receive a null name array.
                        showAlert(errorTitle, "Error loading cams. Please try again.", AlertType.ERROR, Alert.FOREVER, getCameraCanvas(), false);
                    }
                    
                    rows = null;
                    
                    break;
            }
        } else if (msg != null && msg.equals("No Response")) {
            display.setCurrent(getCameraCanvas());
        } else {
            // A null screen here keeps the current screen behind the alert. verify=true adds the
            // exit command, so dismissing it ends the app.
            showAlert(errorTitle, "Error loading cameras cannot connect to Internet. The software must now shut down please try again.", AlertType.ERROR, Alert.FOREVER, null, true);
        }
    }

    /**
     * Wrapper for connectthreads.
     */
    public void fetchAndShow(String url, int requestId, boolean isShowing) {
        if (listLoader != null) {
            if (url != null) {
                listLoader.configure(url, requestId, isShowing);
            }

            // startRequest() runs even when url is null, and then repeats the last request set on the
            // loader.
            listLoader.startRequest();

            if (isShowing) {
                //setup screen to loader screen
                display.setCurrent(getProgressCanvas());
            }
        }
    }

    /**
     * Wrapper for handling cameras fetching.
     */
    public void fetchCameraList() {
        if (locale != null) {
            // The device locale is passed so the list can be localized; without it, the plain list
            // url is used.
            fetchAndShow(AppConfig.getProperty("LIST_URL") + "?locale=" + locale, 1, true);
        } else {
            fetchAndShow(AppConfig.getProperty("LIST_URL"), 1, true);
        }
    }

    private Form getAboutForm() {
        if (aboutForm == null) {
            aboutForm = new Form(appTitle);

            aboutForm.addCommand(backCommand);
            aboutForm.setCommandListener(this);

            Spacer sp = new Spacer(1, 5);
            sp.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_2);
            Spacer sp2 = new Spacer(1, 5);
            sp2.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_2);

            StringItem item1 = new StringItem(appTitle + ": ", aboutUsText);
            item1.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_2);
            StringItem item2 = new StringItem(copyright1Text, copyright2Text);
            item2.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_2);
            StringItem item3 = new StringItem(versionLabel, version);
            item3.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_2);

            aboutForm.append(item1);
            aboutForm.append(sp);
            aboutForm.append(item2);
            aboutForm.append(sp2);
            aboutForm.append(item3);
        }

        return aboutForm;
    }

    private Form getHelpForm() {
        if (helpForm == null) {
            helpForm = new Form(appTitle);
            helpForm.addCommand(backCommand);
            helpForm.setCommandListener(this);

            helpForm.append(helpText);
        }
        
        return helpForm;
    }

    /**
     * Utility method for managing the image mode choice group.
     */
    private ChoiceGroup getImageModeChoiceGroup() {
        if (imageModeChoiceGroup == null) {
            // The choice labels come from the comma-separated CBO_IMAGE string; the array is
            // dropped once the group owns the items.
            choiceItems = StringUtils.split(imageChoicesText, ",", 1);
            imageModeChoiceGroup = new ChoiceGroup(settingsLabel, ChoiceGroup.EXCLUSIVE, choiceItems, null);
            imageModeChoiceGroup.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_2);
            // imageMode comes from the record store and must be a valid index into the
            // CBO_IMAGE items, or setSelectedIndex throws.
            imageModeChoiceGroup.setSelectedIndex(imageMode, true);
            choiceItems = null;            
        }

        return imageModeChoiceGroup;
    }

    /**
     * Utility method for managing cameras canvas.
     */
    private Canvas getCameraCanvas() {
        if (cameraCanvas == null) {
            // The canvas captures cameraNames and imageMode when it is first built. If the
            // camera list arrives later, the canvas keeps the array it got here.
            cameraCanvas = new CameraCanvas(this, cameraNames, backColor, foreColor, borderColor, focusColor, highlightColor, imageMode, StringUtils.parseIntSafe(AppConfig.getProperty("SPLASH_BACK")));
            cameraCanvas.addCommand(selectCommand);
            cameraCanvas.addCommand(settingsCommand);
            cameraCanvas.addCommand(helpCommand);
            cameraCanvas.addCommand(aboutCommand);
            cameraCanvas.addCommand(exitCommand);
            cameraCanvas.setCommandListener(this);
        }

        return cameraCanvas;
    }
    
    private Form getSettingsForm() {
        if (settingsForm == null) {
            settingsForm = new Form(appTitle);
            settingsForm.addCommand(saveCommand);
            settingsForm.addCommand(backCommand);
            settingsForm.setCommandListener(this);            
            settingsForm.append(getImageModeChoiceGroup());
        }
        
        return settingsForm;
    }
    
    private SplashCanvas getSplashScreen() {
        if (splashScreen == null) {
            splashScreen = new SplashCanvas(this, StringUtils.parseIntSafe(AppConfig.getProperty("SPLASH_BACK")), StringUtils.parseIntSafe(AppConfig.getProperty("SPLASH_FORE")));
        }
        
        return splashScreen;
    }
    
    private SpinnerCanvas getProgressCanvas() {        
        if (progressCanvas == null) {
            progressCanvas = new SpinnerCanvas(foreColor, backColor);
            progressCanvas.addCommand(cancelCommand);
            progressCanvas.setCommandListener(this);
        }
        
        return progressCanvas;
    }

    //settings related
    private final void readSettings() {
        //read settings
        RecordStore rs = null;
        String[] items = null;
        byte[] bytes = null;
        int i = 0;

        try {
            // The record store is named after the app title. Record 1 holds the image mode
            // index as decimal text, and other records are read but ignored.
            rs = RecordStore.openRecordStore(appTitle, true);
            items = new String[rs.getNumRecords()];

            if (rs.getNumRecords() == 0) {
                //default image mode
                imageMode = 0;
            } else {
                //retrieve all records
                for (i = 0; i < items.length; i++) {
                    // RMS record ids start at 1, so array slot i maps to record i + 1.
                    bytes = new byte[rs.getRecordSize(i + 1)];
                    rs.getRecord(i + 1, bytes, 0);
                    items[i] = new String(bytes);
                }

                // A record that does not parse falls back to whatever StringUtils.parseIntSafe returns
                // for bad input.
                imageMode = StringUtils.parseIntSafe(items[0]);
            }
        } catch (RecordStoreException e) {
            //dump handler
            log("RecordStoreException: " + e.getMessage());

            //default to the first image mode
            imageMode = 0;
        } finally {
            //clean up
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e) {
                    //dump handler
                    log("RecordStoreException: " + e.getMessage());
                }

                items = null;
                rs = null;
            }            
        }
    }

    //unified exit
    public void exit() {
        // Updates are stopped before the threads are shut down, so the canvas does not request
        // work from loaders that are being destroyed.
        if (cameraCanvas != null) {
            //no more updates
            cameraCanvas.setAnimating(false);

            //stop camera canvas
            cameraCanvas.setClosing(true);
        }

        //kill listloader
        stopListLoader(true);

        //kill imageloader
        stopImageLoader(true);

        //write settings
        saveSettings();

        destroyApp(true);
        notifyDestroyed();
    }

    private final void saveSettings() {
        RecordStore rs = null;
        byte[] bytes = null;

        try {
            rs = RecordStore.openRecordStore(appTitle, true);
            // The first save adds record 1. Later saves overwrite record 1 in place, so the store
            // never grows past one record.
            if (rs.getNumRecords() == 0) {
                //first save of the image mode
                bytes = Integer.toString(imageMode).getBytes();
                rs.addRecord(bytes, 0, bytes.length);
            } else {
                // This loop runs exactly once, for j = 1.
                for (int j = 1; j <= 1; j++) {
                    bytes = Integer.toString(imageMode).getBytes();
                    rs.setRecord(j, bytes, 0, bytes.length);
                }
            }
        } catch (RecordStoreException e) {
            //dump handler
            log("RecordStoreException: " + e.getMessage());
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e) {
                    //dump handler
                    log("RecordStoreException: " + e.getMessage());
                }

                rs = null;
            }
        }
    }

    public void showAlert(String title, String msg, AlertType t, int delay, Displayable d, boolean verify) {
        try {
            // A single Alert is reused; every field is reset on each call so no stale title, text,
            // timeout or type remains.
            if (alert == null) {
                alert = new Alert(title, msg, null, t);
                alert.setTimeout(delay);
            } else {
                //watch for objects identity modification
                //in case of error
                alert.setTitle(title);
                alert.setString(msg);
                alert.setTimeout(delay);
                alert.setType(t);
            }

            // The exit command and listener stay on the shared alert once added, so later alerts
            // on it also offer exit.
            if (verify) {
                alert.setCommandListener(this);
                alert.addCommand(exitCommand);
            }

            if (d != null) {
                //verify argument for principal focal screen
                display.setCurrent(alert, d);
            } else {
                //current focal screen remains
                display.setCurrent(alert, display.getCurrent());
            }
        } catch (IllegalArgumentException ex) {
            // setCurrent rejects an Alert as the next screen, and a null current screen, with
            // IllegalArgumentException; either one ends the app.
            System.out.println("IllegalArgumentException: " + ex.getMessage());

            //shut down application on invalid state for alert, commandlistener, or commands
            this.exit();
        }
    }
    //stop infinite looping threads, stopping is not destroying

    private void stopListLoader(boolean destroy) {
        if (listLoader != null) {
            // cancel is called only while a request is pending. shutdown with destroy=true also
            // drops the reference, and startApp then builds a new thread.
            if (listLoader.isRequested()) {
                //stop in events of interrupts received from lcdui
                //for example when alert shown or commands received
                listLoader.cancelRequest();
            }

            //destroy thread
            if (destroy) {
                listLoader.stopThread();
                listLoader = null;
            }
        }
    }

    private void stopImageLoader(boolean destroy) {
        if (imageLoader != null) {
            if (imageLoader.isRequested()) {
                //stop in events of interrupts received from lcdui
                //for example when alert shown or commands received
                imageLoader.cancel();
            }

            //destroy thread
            if (destroy) {
                imageLoader.shutdown();
                imageLoader = null;
            }
        }
    }
    
    /**
     * Updates the image buffer.
     */
    public void updateImage(byte[] bytes) {
        // A null byte array is ignored and the previous image stays on the canvas.
        if (bytes != null) {
            //dispose old image and reload
            if (image != null) {
                // The old image reference is released and collection is requested before decoding
                // the next one, so two full images are not held at once.
                image = null;
                //additional safety, avoid boundaries overlapping memory safety
                System.gc();
            }

            //dispose old and reload
            try {
                image = Image.createImage(bytes, 0, bytes.length);
            } catch (Throwable ex) {
                //dump handler
                log("Error updating image: " + ex.getMessage());

                //wipe
                image = null;
            }

            cameraCanvas.setImage(image);
        }
    }
}
