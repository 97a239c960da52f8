/*
 * Runs the map install and update flow, from the first prompt to handing the download to
 * MapDownloadAndUnzipService. onCreate compares the stored map version with AppConstants.version
 * and offers an update, reports that maps are current, or offers a fresh install. Storage
 * selection then fills mapPath and subDir, and the cell-data and Wi-fi checks decide whether a
 * properties task may start. onPropertiesLoaded checks the reported sizes against free space
 * before prepareDownload releases native resources and either deletes old maps or moves transit
 * maps. The static helpers take the activity explicitly and share its fields, where a non-null
 * storagePath marks an update over existing maps.
 */
package org.cyvaro.avigenie.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.AppConstants;
import org.cyvaro.avigenie.FileUtils;
import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.service.MapDownloadAndUnzipService;

@SuppressWarnings("rawtypes")
public class MapDownloadActivity extends Activity {

    /**
     * Has the same value as initialDialogId, so showDialog(attemptDialogId) gets the "attempting
     * server" title in onCreateDialog, and onPropertiesLoaded dismisses that same dialog.
     */
    private final int attemptDialogId = 1;

    private final int initialDialogId = 1;
    private final int deleteDialogId = 2;
    private final int transitDialogId = 3;

    AVIGenieApplication app;

    String storagePath;

    /**
     * Filled by selectStorage with the primary app dir at index 0 and then the found secondary
     * dirs, so a list position chosen in the dialog indexes straight into it in
     * useSelectedStorage.
     */
    ArrayList storageDirs = null;

    String mapPath;
    String subDir;

    /**
     * When true, onPropertiesLoaded skips the download confirmation, and the value is passed to
     * the service as an intent extra.
     */
    boolean useCellData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (AVIGenieApplication) getApplicationContext();
        app.isReady();

        /*
         * Keep modifying the builder based on map state
         * (demo, full, old) before displaying.
         */
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        /* Start off by checking if this is an update, or an install. */
        String oldMapVersion = app.getMapVersion();

        // A non-empty stored version that differs from AppConstants.version means maps exist and
        // are outdated. An equal version means they are current, and any other case (an empty
        // stored version) means none are installed.
        if (!oldMapVersion.isEmpty()
                && !oldMapVersion.equals(AppConstants.version)) {
            /*
             * Get the storage path.
             */
            storagePath = app.getSdCardPath();

            if (storagePath != null) {
                /*
                 * On KitKat and up, if the stored path is not the primary
                 * external storage and a secondary storage is mounted,
                 * use that one instead.
                 */
                if (android.os.Build.VERSION.SDK_INT >=
                        android.os.Build.VERSION_CODES.KITKAT &&
                        !storagePath.equals(Environment
                                .getExternalStorageDirectory()
                                .getAbsolutePath())) {
                    // Index 0 of getExternalFilesDirs is the primary storage, so index 1 is the
                    // first secondary volume; it is null while that volume is unmounted.
                    File externals[] = getExternalFilesDirs(null);

                    if (externals != null && externals.length > 1 && externals[1] != null) {
                        storagePath = externals[1].getAbsolutePath();
                    }
                }
            }

            builder.setTitle(R.string.maps_new_available);
            builder.setMessage(R.string.maps_update_or_use_old);

            builder.setPositiveButton(R.string.dlg_button_update,
                    new RetryDownloadClickListener(this));
            builder.setNegativeButton(getString(R.string.cancel_button_txt),
                    new CloseDownloadErrorListener(this));
        } else if (oldMapVersion.equals(AppConstants.version)) {
            builder.setTitle(R.string.maps_ok);
            builder.setMessage(R.string.maps_up_to_date);

            builder.setNeutralButton(android.R.string.ok,
                    new CloseDownloadWarningListener(this));
        } else {
            AVIGenieApplication.isDemo();
            // A null storagePath marks a fresh install: onPropertiesLoaded then adds no old map
            // size to the free space, and prepareDownload skips deletion.
            storagePath = null;

            builder.setTitle(R.string.maps_not_installed);
            builder.setMessage(R.string.maps_install_or_limited);

            builder.setPositiveButton("install",
                    new RetryDownloadPromptListener(this));
            builder.setNegativeButton("limited",
                    new CloseDownloadPromptListener(this));
        }

        // Set on all three dialog variants, so backing out is handled the same way whichever state
        // was shown.
        builder.setOnCancelListener(new CloseDownloadCancelDialogListener(this));
        builder.show();
    }

    /*
     * If the user enabled Wi-fi, we'd like to resume whatever they wanted
     * to do in the first place.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Request code 1 re-runs the whole network check, so if Wi-fi is still off the user is
            // warned again.
            case 1:
                /* Start a new download attempt, which will also check Wi-fi */
                startDownloadAfterWifiCheck();
                break;
            default:
                break;
        }

    }

    /*
     * Decide where the maps go: the stored path if usable, otherwise let the
     * user pick among the found storage dirs, falling back to the app's
     * external files dir.
     */
    static void selectStorage(MapDownloadActivity activity) {
        // A stored path that is the primary external storage is not reused directly; it falls
        // through to the app's own external files dir at the end.
        if (activity.storagePath != null) {
            if (!Environment.getExternalStorageDirectory().getAbsolutePath()
                    .equals(activity.storagePath)) {
                // If the path is not valid, nothing is set and the method still returns at the
                // return below without prompting further.
                if (activity.app.isStorageValid(activity.storagePath)) {
                    activity.mapPath = activity.storagePath;
                    // Paths inside the app's own package dir hold maps directly, while other roots
                    // use the NearbyExplorer subdirectory, which is created here only before
                    // KitKat.
                    if (activity.mapPath.contains("org.cyvaro")) {
                        activity.subDir = "";
                    } else if (android.os.Build.VERSION.SDK_INT <
                            android.os.Build.VERSION_CODES.KITKAT) {
                        activity.subDir = "/NearbyExplorer";
                        File dir = new File(activity.mapPath, activity.subDir);
                        if (!dir.exists()) {
                            dir.mkdir();
                        }
                    }
                    activity.askCellDataThenDownload();
                }
                return;
            }
        } else {
            // Only reached with no stored path, i.e. on a fresh install, so the user picks where
            // the maps go.
            ArrayList dirs = activity.listStorageDirs();
            if (dirs.size() > 0) {
                // Inserted after the size check, so the picker appears only when at least one
                // secondary dir exists, and the app dir always takes slot 0 with the default
                // label.
                dirs.add(0, activity.app.getExternalFilesDir(null));
                String[] labels = new String[dirs.size()];
                labels[0] = activity.getString(R.string.default_sd_card);
                for (int i = 1; i < dirs.size(); i++) {
                    String path = ((File) dirs.get(i)).getPath();

                    /* Label each dir with only its leading path components */
                    int end = 0;
                    // Keeps text up to the third slash. For
                    // "/storage/sdcard1/Android/data/x/files", end becomes 1, 9 and then 17, so
                    // the label is "/storage/sdcard1". For "/mnt/sd" the third search fails, end
                    // drops to 0, and the full path is kept.
                    for (int part = 0; part < 3; part++) {
                        end = path.indexOf('/', end) + 1;
                        if (end == 0) {
                            break;
                        }
                    }
                    // Steps back over the third slash so the label has no trailing separator.
                    if (end != 0) {
                        end--;
                        path = path.substring(0, end);
                    }
                    labels[i] = path;
                }
                activity.storageDirs = dirs;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.dlg_title_sd_card);
                builder.setItems(labels, new DownloadChoiceClickListener(activity));
                builder.setOnCancelListener(new CloseDownloadBackListener(activity));
                builder.create().show();
                return;
            }
        }
        // Fallback when the stored path is the primary storage, or when no secondary dirs were
        // found.
        activity.mapPath = activity.app.getExternalFilesDir(null).getAbsolutePath();
        activity.subDir = "";
        activity.askCellDataThenDownload();
    }

    /*
     * Use the storage dir picked from the list. If maps are already there,
     * just point the app at them.
     */
    static void useSelectedStorage(MapDownloadActivity activity, int which) {
        // which is the dialog row index, which matches a storageDirs index because the labels
        // array was built in the same order.
        activity.mapPath = ((File) activity.storageDirs.get(which)).getAbsolutePath();
        if (activity.mapPath.contains("org.cyvaro")) {
            activity.subDir = "";
        } else {
            activity.subDir = "/NearbyExplorer";
        }
        File dir = new File(activity.mapPath, activity.subDir);
        if (!dir.exists()) {
            dir.mkdir();
        }
        // A map_version file in the chosen dir means maps are already present, so only the stored
        // path is updated and no download starts.
        if (new File(dir, "map_version").exists()) {
            activity.app.setSdCardPath(activity.mapPath);
            activity.finish();
        } else {
            activity.askCellDataThenDownload();
        }
    }

    /*
     * On devices with telephony, ask whether cellular data may be used.
     */
    final void askCellDataThenDownload() {
        // Devices without telephony have no cellular data to ask about, so useCellData is forced
        // to false and the flow goes straight to the Wi-fi check.
        if (getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_TELEPHONY)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.ask_cell_data);
            builder.setPositiveButton(R.string.dlg_button_yes,
                    new EnableDownloadClickListener(this));
            builder.setNegativeButton(R.string.dlg_button_no,
                    new DownloadDeclineListener(this));
            builder.show();
        } else {
            useCellData = false;
            startDownloadAfterWifiCheck();
        }

    }

    /*
     * Before we start downloading the maps, we want to check that the user is
     * on Wi-fi - But only if we haven't explictly allowed mobile data.
     */
    final void startDownloadAfterWifiCheck() {
        // Wi-fi is required only while cellular data has not been allowed; with useCellData true,
        // downloading goes ahead on any connection.
        if (!FileUtils.isWifiAvailable(this) && !useCellData) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.wifi_warning_title);
            builder.setMessage(R.string.wifi_warning);

            builder.setPositiveButton(R.string.ok_button_txt,
                    new WifiSettingsClickListener(this));
            builder.setNegativeButton(R.string.cancel_button_txt,
                    new CloseDownloadClickListener(this));

            builder.create();
            builder.show();

        } else {
            MapDownloadPropertiesTask downloadPropertiesTask = new MapDownloadPropertiesTask(
                    this);
            // Shown before the task starts and dismissed at the top of onPropertiesLoaded, which
            // uses the same id.
            showDialog(attemptDialogId);
            downloadPropertiesTask.execute(new Void[]{null});
        }
    }

    /*
     * Check the downloaded map properties against the free space, then
     * confirm and start the download.
     */
    static void onPropertiesLoaded(MapDownloadActivity activity, Properties properties) {
        activity.dismissDialog(activity.attemptDialogId);
        // A null Properties object is reported as a connection problem; the dialog cannot be
        // cancelled, so the user must press OK.
        if (properties == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setTitle(R.string.wifi_unable_title);
            builder.setMessage(R.string.wifi_properly);
            builder.setNeutralButton(android.R.string.ok,
                    new CloseDownloadNoticeListener(activity));
            builder.create();
            builder.show();
        } else {
            // Each of the three keys must hold a decimal number; Long.valueOf throws
            // NumberFormatException otherwise, including when a key is absent.
            long size4k = Long.valueOf(properties.getProperty("Uncompressed4K"));
            long size32k = Long.valueOf(properties.getProperty("Uncompressed32K"));
            long padding = Long.valueOf(properties.getProperty("padding"));
            long needed4k = size4k + padding;
            long needed = size32k + padding;
            long downloaded = MapDownloadAndUnzipService.getDownloadedBytes(
                    activity.getSharedPreferences(AppConstants.downloadType, Context.MODE_PRIVATE),
                    activity.mapPath + activity.subDir);
            StatFs stats = new StatFs(activity.mapPath);
            // Bytes already downloaded to the target count as available. The cast to long keeps
            // block count times block size from overflowing int: 1,000,000 blocks of 4096 bytes is
            // 4,096,000,000, which is above Integer.MAX_VALUE.
            long available = downloaded + (long) stats.getAvailableBlocks() * stats.getBlockSize();
            // When updating, the old maps are deleted before the download, so their size counts as
            // space that will become free.
            if (activity.storagePath != null) {
                available += activity.app.getMapSize();
            }
            /* Smaller blocks waste less space, so the 4K size applies */
            if (stats.getBlockSize() < 32768) {
                needed = needed4k;
            }
            // Example: Uncompressed4K 900, Uncompressed32K 1000 and padding 50 on 4096-byte blocks
            // give a need of 950. With 800 available, the dialog reports 950 needed and 150
            // missing, and the flow stops.
            if (needed > available) {
                String neededText = Formatter.formatFileSize(activity, needed);
                String missingText = Formatter.formatFileSize(activity, needed - available);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setCancelable(false);
                builder.setNeutralButton(activity.getString(android.R.string.ok),
                        new CloseDownloadConfirmListener(activity));
                builder.setTitle(activity.getString(R.string.insufficient_space_title));
                builder.setMessage(String.format(activity.getString(R.string.insufficient_space),
                        neededText, missingText));
                builder.create();
                builder.show();
            } else if (!activity.useCellData) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.map_download));
                builder.setMessage(activity.getString(R.string.map_download_warning));
                builder.setPositiveButton(activity.getString(android.R.string.ok),
                        new StartDownloadClickListener(activity));
                builder.setNegativeButton(activity.getString(R.string.cancel_button_txt),
                        new CloseDownloadDismissListener(activity));
                builder.setOnCancelListener(new CloseDownloadCancelListener(activity));
                builder.show();
            } else {
                // Cellular data was already accepted, so the download proceeds without a further
                // confirmation.
                activity.prepareDownload();
            }
        }
    }

    final void moveTransitMaps() {
        MapDownloadMigrateTask migrateTask = new MapDownloadMigrateTask(this);
        showDialog(transitDialogId);
        migrateTask.execute(new Void[]{null});
    }

    /*
     * Remember the map location and hand the download to the service.
     */
    static void startDownloadService(MapDownloadActivity activity) {
        // The path is saved before the service starts, so the app knows where the maps live once
        // this activity has finished.
        activity.app.setSdCardPath(activity.mapPath);
        Intent intent = new Intent(activity.app, MapDownloadAndUnzipService.class);
        // The extra key comes from a string resource, so the service must read it with the same
        // resource.
        intent.putExtra(activity.getString(R.string.key_use_cell_data), activity.useCellData);
        activity.startService(intent);
        activity.finish();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Every progress dialog is indeterminate and not cancelable, so it stays up until code
        // dismisses it.
        ProgressDialog dlg = new ProgressDialog(this);
        dlg.setIndeterminate(true);
        dlg.setCancelable(false);

        switch (id) {
            case initialDialogId:
                dlg.setTitle(getString(R.string.download_attempting_server));
                break;
            case deleteDialogId:
                dlg.setTitle(getString(R.string.download_deleting_old_maps));
                break;
            case transitDialogId:
                dlg.setTitle(getString(R.string.download_moving_transit_maps));
                break;
            default:
                break;
        }

        return (dlg);
    }

    /*
     * Build a list of valid dirs starting from external storage.
     * Look in both mounted and storage directories.
     */
    final ArrayList listStorageDirs() {
        ArrayList out = new ArrayList();

        // Before KitKat there is no API for secondary volumes, so common mount roots and the
        // children of external storage are scanned, each with the primary storage's StatFs passed
        // to FileUtils.findStorageDir.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {

            File rootDir;

            /*
             * Our external SD card is mounted somewhere within the external
             * dir, so look for it by sizes.
             */
            rootDir = Environment.getExternalStorageDirectory();
            StatFs stats = new StatFs(rootDir.getAbsolutePath());

            File mounted = new File("/mnt");
            File storage = new File("/storage");

            File[] mountedList = mounted.listFiles();
            File[] storageList = storage.listFiles();
            File[] rootList = rootDir.listFiles();

            File tester;

            if (mountedList != null) {
                for (File f : mountedList) {
                    tester = FileUtils.findStorageDir(f, stats);

                    if (tester != null) {
                        out.add(tester);
                    }
                }
            }

            if (storageList != null) {
                for (File f : storageList) {
                    tester = FileUtils.findStorageDir(f, stats);

                    if (tester != null) {
                        out.add(tester);
                    }
                }
            }

            if (rootList != null) {
                for (File f : rootList) {
                    tester = FileUtils.findStorageDir(f, stats);

                    if (tester != null) {
                        out.add(tester);
                    }
                }
            }
        } else {
            /* Next best thing here than scouring around for stuff */
            File externals[] = getExternalFilesDirs(null);
            if (externals != null) {
                // Starts at 1 because index 0 is primary storage, and null entries are volumes
                // that are not mounted. An empty result makes selectStorage fall back to the app
                // dir.
                for (int i = 1; i < externals.length; i++) {
                    if (externals[i] != null) {
                        out.add(externals[i]);
                    }
                }
            }
        }
        return out;
    }

    /*
     * If everything looks OK, start the cleanup and download process!
     */
    final void prepareDownload() {
        /*
         * First, perform removal of existing map databases.
         */
        app.releaseNative();
        // releaseNative is called before any map files are deleted or moved.
        app.setTestFlag();

        // A null storagePath means a fresh install with no old maps to delete, so the transit-map
        // step runs at once. Otherwise the delete task gets the old map version.
        if (storagePath == null) {
            moveTransitMaps();
        } else {
            MapDeleteTask wiper = new MapDeleteTask(this);
            showDialog(deleteDialogId);
            wiper.execute(app.getMapVersion());
        }
    }
}
