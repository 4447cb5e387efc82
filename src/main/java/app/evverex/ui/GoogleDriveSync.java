/*
 * Backs up the app's track data to Google Drive and restores it, using one folder per device under
 * a fixed root folder. An instance holds the OAuth credential, whose account is restored from
 * encrypted preferences. It also holds the device folder id and the id of that folder's
 * complete.tsv marker. uploadBackup sends whole group data files into an "init" subfolder, while
 * uploadChanged and uploadOneFile send single tracks into subfolders named by the track id modulo
 * 10. Every successful upload path ends by creating or touching complete.tsv, and restore only
 * offers folders that hold it. downloadBackup or importLocalBackup unzips the archives and
 * regroups tracks through belong.tsv, then restoreFromDir replaces the local data files; the
 * static cancelled flag, shared by all instances, makes long steps return null.
 */
package app.evverex.ui;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.GDriveImporter;
import com.selrovio.evverex_impl.GoogleDriveBackupService;
import com.selrovio.evverex_impl.MainAct;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import location.SortComparator;
import com.google.api.client.http.ByteArrayContent;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import app.ui.ViewAdapter;
import com.google.api.client.util.DateTime;
import com.google.api.client.http.javanet.NetHttpTransport;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Google Drive Backup一式を格納
 */
public final class GoogleDriveSync {

    /*
     * true にするとdebug用ログ出力される。
     */
    public static boolean debugLog;

    /**
     * Application or activity context used for preferences, cache and private directories, string
     * resources and the saved account key.
     */
    public final Context context;
    /**
     * Credential limited to the drive.file scope; its selected account comes from the constructor,
     * and isSignedIn and getAccountName read it back.
     */
    public final GoogleAccountCredential credential;
    /**
     * Null until uploadBackup or hasRemoteBackup fills it; uploadChanged and uploadOneFile do
     * nothing while it is null.
     */
    public String appFolderId;  // Googleドライブ上の、バックアップ先であるディレクトリID
    /**
     * Set by hasRemoteBackup and passed to markComplete so the marker can be touched without a
     * search; null makes markComplete look it up.
     */
    public String completeFileId;

    public int uploadCount;

    public static final Pattern datPattern = Pattern.compile("^[0-9_]+\\.dat");
    /**
     * Shared filter instances passed to listFiles below: datFilter selects group data files in the
     * data directory and in extracted archives, and binFilter selects archive files inside local
     * backup subfolders.
     */
    public static final NameFilter datFilter = new NameFilter(1);
    public static final Pattern idxPattern = Pattern.compile("^[0-9_]+\\.idx");
    public static final NameFilter idxFilter = new NameFilter(2);
    public static final NameFilter binFilter = new NameFilter(3);

    /**
     * Static, so a cancel requested through any instance stops every running transfer; upload and
     * download loops test it between steps and then return null.
     */
    public static boolean cancelled;

    /**
     * Restores the previously chosen account, so a new instance is signed in without user
     * interaction when preferences p1 and p2 hold a valid account.
     */
    public GoogleDriveSync(Context con) {
        context = con;
        // Hands Decipher2 the application context rather than con itself, so the static field does
        // not keep an activity alive.
        crypto.Decipher2.context = con.getApplicationContext();
        // Recomputed on every construction, so the debug flag follows whichever context created
        // the latest instance.
        debugLog = ExternalUtil.isDebuggable(con);
        // Clears a cancel left over from an earlier run; without this, every transfer started
        // after one cancellation would stop at its first check.
        cancelled = false;

        // The drive.file scope only reaches files and folders this app created or opened, which is
        // why backup folders are located by searching rather than by browsing.
        Set<String> scopes = Collections.singleton("https://www.googleapis.com/auth/drive.file");
        credential = GoogleAccountCredential.usingOAuth2(con, scopes);
        // 保存したアカウント名を復号
        SharedPreferences prefs = getPrefs(con);
        // p1 holds the encrypted account name as hex text and p2 the account type; both must be
        // non-empty before decryption is tried.
        String encodedName = prefs.getString("p1", "");
        String type = prefs.getString("p2", "");
        String accName = "";
        if (!TextUtils.isEmpty(encodedName) && !TextUtils.isEmpty(type)) {
            SecretKeySpec key = ExternalUtil.getSecretKey(con);
            try {
                // Two hex digits make one byte, so a string of length 8 gives a 4-byte array; for
                // example "0aff" gives the bytes 10 and 255.
                int len = encodedName.length();
                byte[] data = new byte[len / 2];
                for (int i = 0, j = 0; j < len; i++, j += 2) {
                    data[i] = (byte) ((Integer.parseInt(encodedName.substring(j, j + 1), 16) * 16) +
                            Integer.parseInt(encodedName.substring(j + 1, j + 2), 16));
                }
                // Must use the same cipher setup and key as saveAccount, or doFinal throws and no
                // account is restored.
                Cipher cip = ExternalUtil.newCipher();
                cip.init(Cipher.DECRYPT_MODE, key);
                byte[] buf = cip.doFinal(data);
                accName = new String(buf);
            } catch (Exception ignore) {}
            Account acc = TextUtils.isEmpty(accName) ? null : new Account(accName, type);
            if (acc != null) {
                credential.setSelectedAccount(acc);
            }
        }
    }

    /**
     * Forgets the account and the cached device folder id; putString with a null value removes the
     * p3 key, so hasRemoteBackup has to search Drive again.
     */
    public static void clearAccount(Context con) {
        saveAccount(con, "", "");
        getPrefs(con).edit().putString("p3", null).apply();
    }

    /**
     * Each line has the form "groupId\ttrackId\ttrackId...", for example "3\t100\t200" maps 3 to
     * {100, 200}. Lines with fewer than two fields, such as a group with no tracks written as "5",
     * are skipped, and a repeated group id replaces the earlier set. A field that is not a number
     * throws NumberFormatException.
     */
    public static void parseBelongMap(HashMap<Integer, HashSet<Long>> ret, String content) {
        for (String ln : TextUtils.split(content, "\n")) {
            String[] fields = TextUtils.split(ln, "\t");
            if (fields.length >= 2) {
                int g = Integer.parseInt(fields[0]);
                HashSet<Long> set = new HashSet<>();
                for (int i = 1; i < fields.length; i++)
                    set.add(Long.valueOf(fields[i]));
                ret.put(g, set);
            }
        }
    }

    /**
     * Encrypts the account name with the device key and stores it as hex in p1, with the type in
     * p2; an empty name stores an empty p1, which the constructor treats as no account.
     */
    public static void saveAccount(Context context, String accName, String accType) {
        SharedPreferences.Editor edit = getPrefs(context).edit();
        String encodedName;
        if (TextUtils.isEmpty(accName)) {
            encodedName = "";
        } else {
            byte[] b = accName.getBytes();
            SecretKeySpec key = ExternalUtil.getSecretKey(context);
            try {
                Cipher cip = ExternalUtil.newCipher();
                cip.init(Cipher.ENCRYPT_MODE, key);
                encodedName = ExternalUtil.toHexString(cip.doFinal(b));
            } catch (Exception e) {
                // An encryption failure is rethrown unchecked, so the caller never sees an account
                // silently left unsaved.
                throw new RuntimeException(e);
            }
        }
        edit.putString("p1", encodedName);
        edit.putString("p2", accType);
        edit.apply();
    }

    /**
     * @param belongMap  - groupId=>所属kukanIdセットのマッピングを指定
     */
    public static void importDatFile(HashMap<Integer, HashSet<Long>> belongMap, HashSet<Long> done, LinkedHashMap<Long, String[]> metaMap, File extractedDat, File dirWork, int startProg, final ValueAcceptor progAccepter) throws IOException {

        // Splits one extracted data file into per-group files named "<groupId>.dat" in dirWork.
        // The done set is shared across calls, so a track seen in an earlier archive is not copied
        // twice. The progress value stays at startProg; only the "(n/total)" text changes.
        BufferedOutputStream bo = null;
        int lastGroupId = -1;
        // Scans every track entry in the file; -1 is passed because the source group of an
        // extracted archive is not known.
        ArrayList<TrackEntry> datL = RecordStorage.scanKukanFile(extractedDat, -1);
        int totalDat = datL.size();
        try {
            long lastProgTime = 0;
            int datCount = 0;
            for (TrackEntry ke : datL) {
                // A track's id is its start time in milliseconds, and the same number keys
                // metaMap, belongMap and done.
                long kukanId = ke.startTime.getTime();

                // The first copy of a track wins, for example when a track is in both the init
                // archive of its group and its own per-track archive.
                if (done.contains(kukanId)) {
                    logDebug("DUPLICATE skip:" + kukanId);
                    continue;
                }
                // Tracks without a row in meta.tsv are dropped, so the restored data stays
                // consistent with the restored meta file.
                if (!metaMap.containsKey(kukanId)) {
                    logDebug("NotIn meta skip:" + kukanId);
                    continue;
                }

                // Tracks listed under no group in belongMap fall into group 0; only a negative
                // group id read from belong.tsv leads to a skip.
                int belongGroupId = 0;
                for (Map.Entry<Integer, HashSet<Long>> en : belongMap.entrySet()) {
                    if (en.getValue().contains(kukanId)) {
                        belongGroupId = en.getKey();
                        break;
                    }
                }

                logDebug("key:" + kukanId + ",belongTo=" + belongGroupId);

                // Skipped tracks are not added to done, so a later archive can still place the
                // same track, but they still count toward datCount.
                if (belongGroupId < 0) {
                    // 未所属は無視
                } else {
                    // The stream is reopened only when the group changes, so consecutive tracks of
                    // one group share one open file.
                    if (belongGroupId != lastGroupId) {
                        if (bo != null) {
                            try {
                                bo.flush();
                                bo.close();
                            } catch (IOException ignore) {}
                        }
                        File dest = new File(dirWork, belongGroupId + ".dat");

                        // グループIDが変わった場合は前回のをcloseしてから追記モードでopen
                        bo = new BufferedOutputStream(new FileOutputStream(dest.getAbsolutePath(), true));
                        lastGroupId = belongGroupId;
                    }
                    // Copies only the records of this track's trackId from the extracted file into
                    // the group file.
                    RecordStorage.copyRecordsTo(bo, ke.trackId, extractedDat);
                    done.add(kukanId);
                }

                datCount++;

                // Throttles progress updates to about one every 800 ms; the first track always
                // reports because lastProgTime starts at 0.
                if (System.currentTimeMillis() > lastProgTime) {
                    progAccepter.update("(" + datCount + "/" + totalDat + ")", startProg);
                    lastProgTime = System.currentTimeMillis() + 800L;
                }
            }
        } catch (FileNotFoundException e) {
            // A destination that cannot be opened is raised as an unchecked exception instead of
            // the declared IOException.
            throw new RuntimeException(e);
        } finally {
            // Closes the last group file on every exit path, including exceptions thrown by
            // copyRecordsTo.
            if (bo != null) {
                try {
                    bo.flush();
                    bo.close();
                } catch (IOException ignore) {}
            }
        }
    }

    /**
     * Starts the sign-in activity with email and the drive.file scope; the result arrives in act's
     * onActivityResult under request code 3.
     */
    public static void startSignIn(MainAct act) {
        logDebug("startAuth");

        Scope driveScope = new Scope("https://www.googleapis.com/auth/drive.file");
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestScopes(driveScope).build();
        act.startActivityForResult(GoogleSignIn.getClient(act, gso).getSignInIntent(), 3);
    }

    /**
     * 復元元フォルダのcomplete.tsvを確認し、復元確認をUIに表示する
     */
    public static Boolean promptRestore(GoogleDriveSync sync, MainAct act, Drive svc, String parentId, String dirName, LoadCallback callback) {
        // Returns FALSE when the folder has no complete.tsv or a Drive call fails, and null once
        // the confirmation dialog has been posted to the UI thread.
        logDebug("downloadDir:".concat(dirName));
        try {
            String dirId = findFolderId(svc, parentId, dirName);
            String cq = "'" + dirId + "' in parents and name='complete.tsv' and trashed=false";
            logDebug("cq=" + cq);
            FileList cfl = svc.files().list().setQ(cq).setFields("files(modifiedTime)").execute();
            if (isEmptyList(cfl)) {
                logDebug("compfile not found.");
                return Boolean.FALSE;
            }
            // Folder names have the form "model;FREE;id", so "Pixel;FREE;abc" yields "Pixel" and
            // the label gains "(Pixel)"; names without ';' add no model.
            String model = "";
            if (dirName.contains(";")) {
                model = dirName.split(";")[0];
            }
            // The marker's modified time is used as the backup time, because markComplete touches
            // it at the end of every successful upload.
            Date lastMod = new Date(cfl.getFiles().get(0).getModifiedTime().getValue());
            String label = new SimpleDateFormat("yyyy/M/d HH:mm").format(lastMod)
                    + (!TextUtils.isEmpty(model) ? "(" + model + ")" : "");
            SerialPair meta = getFileInfo(svc, dirId, "meta.tsv", new Date());
            // A meta.tsv larger than 1 byte means the folder holds real data and the plain
            // confirmation is shown; a missing or tiny meta file uses the initial-restore wording.
            boolean initial = !(meta != null && (Long) meta.second > 1L);
            String msg = act.getString(initial ? R.string.gdu_initial_restore : R.string.gdu_confirm_restore, label);
            act.runOnUiThread(new GdriveLoadDialogRunnable(act, msg, initial, dirId, callback));
            return null;
        } catch (IOException e) {
            logError(e);
            return Boolean.FALSE;
        }
    }

    /**
     * Builds the name of this device's backup folder, model then ";FREE;" then the secure Android
     * id, for example "Pixel;FREE;abc123"; listBackupFolders matches folder names against it.
     */
    public static String getDeviceLabel(Context con) {
        return Build.MODEL + ";FREE;" + Settings.Secure.getString(con.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Createしたdirectoryidを返す(-Create失敗:null)
     */
    public static String createFolder(Drive svc, String parentDir, String dirname) {
        // Creates a folder with the given parent and returns its id, or null when the request
        // throws IOException.
        try {
            com.google.api.services.drive.model.File destDir = new com.google.api.services.drive.model.File()
                    .setParents(Collections.singletonList(parentDir))
                    .setMimeType("application/vnd.google-apps.folder")
                    .setName(dirname);
            com.google.api.services.drive.model.File dest = svc.files().create(destDir).setFields("id").execute();
            logDebug("create:" + dest);

            return dest.getId();

        } catch (IOException e) {
            logError(e);
        }
        return null;
    }

    /**
     * Names a single-track file by its local start date and id, for example "20240102_<id>.dat",
     * so the datPattern and ".dat" replacements still apply.
     */
    public static String datFileName(long kukanId) {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(kukanId)) + "_" + kukanId + ".dat";
    }

    /**
     * idxファイルの1行(kukanId, trackId, 区間名)を作成
     */
    public static String buildIndexLine(LinkedHashMap<Long, String[]> metaMap, long kukanId, int trackId) {
        // Builds "trackId\ttrackIndex\tname\n", for example "1700000000000\t2\tHike\n"; when
        // metaMap has no row the name field is empty but the tabs stay, so each line keeps three
        // fields.
        String[] meta = metaMap.get(kukanId);
        String name;
        if (meta != null) {
            name = (String) androidx.fragment.app.g_2.B(meta).h;
        } else {
            name = "";
        }
        return kukanId + "\t" + trackId + "\t" + (!TextUtils.isEmpty(name) ? name : "") + "\n";
    }

    /**
     * Replaces the local data directory with the files of srcLogDir, then resets the resume tab
     * and clears all GPS caches so nothing built from the old data is reused.
     */
    public static void restoreFromDir(Context con, File srcLogDir, final ValueAcceptor progressListener) throws IOException {
        File dirFrom = srcLogDir;
        File dirData = new File(RecordStorage.getDataDir(con));

        // Only plain files are deleted; subdirectories of the data directory are left alone. A
        // failed delete is only logged.
        File[] dls = dirData.listFiles();
        if (dls != null) {
            for (File f11 : dls) {
                if (f11.isFile()) {
                    boolean suc = f11.delete();
                    logDebug(f11.getAbsolutePath() + ":Deleted:" + suc);
                }
            }
        }
        // Copies only top-level files, so work folders such as zipWork inside the download
        // directory are not carried into the data directory.
        for (File fls2 : dirFrom.listFiles()) {
            if (fls2.isFile()) {
                File f2 = new File(dirData, fls2.getName());
                FileUtil.copyFile(fls2, f2);
                logDebug("copied:" + f2.getAbsolutePath());
            }
        }
        progressListener.update("", 99);
        RecordStorage.setResumeTabIndex(con, 0);
        GpsCache.deleteAllCaches(con);
    }

    /**
     * name指定で検索
     */
    public static String findFileId(Drive svc, String parentId, String filename) throws IOException {
        // Returns the id of the first non-folder, non-trashed file with this exact name directly
        // under parentId, or null when there is none.
        String q = "name='" + filename + "' and mimeType!='application/vnd.google-apps.folder' and '" + parentId + "' in parents and trashed=false";
        logDebug("q=" + q);
        FileList fl = svc.files().list().setQ(q).execute();
        if (isEmptyList(fl)) {
            logDebug("file:" + filename + " not found.");
            return null;
        } else {
            return fl.getFiles().get(0).getId();
        }
    }

    /**
     * fileName でFileIdとサイズを取得する
     */
    public static SerialPair getFileInfo(Drive service, String parentId, String fname, Date modifiedTime) throws IOException {
        // Like findFileId but also requests size and modified time; the file's modified time is
        // written into the caller's Date, and the pair holds id then size, which may be null.
        String q = "name='" + fname + "' and mimeType!='application/vnd.google-apps.folder' and '" + parentId + "' in parents and trashed=false";
        logDebug("q=" + q);
        FileList fl = service.files().list().setQ(q).setFields("files(id,size,modifiedTime)").execute();
        if (isEmptyList(fl)) {
            logDebug("file:" + fname + " not found.");
            return null;
        } else {
            // modifiedTime acts as an output parameter: listBackupFolders passes a fresh Date and
            // reads the marker time from it afterwards.
            modifiedTime.setTime(fl.getFiles().get(0).getModifiedTime().getValue());
            return new SerialPair(fl.getFiles().get(0).getId(), fl.getFiles().get(0).getSize());
        }
    }

    public static String findFolderId(Drive svc, String parentId, String dirName) throws IOException {

        // An empty dirName returns "root" without a request, and a null parentId searches folders
        // anywhere in the visible Drive.
        String dq = "name='" + dirName + "'";
        if (!TextUtils.isEmpty(dirName)) {
            dq += " and mimeType='application/vnd.google-apps.folder' and trashed=false";
            if (parentId != null)
                dq += " and '" + parentId + "' in parents";
        } else {
            return "root";
        }

        logDebug("q=" + dq);
        FileList dfl = svc.files().list().setQ(dq).execute();
        if (isEmptyList(dfl)) {
            logDebug("dir:" + dirName + " not found.");
            return null;
        } else {
            // When several folders share the name, the first one in the listing is used.
            for (com.google.api.services.drive.model.File f : dfl.getFiles()) {
                return f.getId();
            }
        }
        return null;
    }

    /**
     * Returns an existing folder id or creates the folder; both a failed search and a failed
     * creation give null.
     */
    public static String getOrCreateFolder(Drive svc, String parentDir, String dirname) {
        try {
            String ret = findFolderId(svc, parentDir, dirname);
            if (ret != null) {
                return ret;
            } else {
                return createFolder(svc, parentDir, dirname);
            }

        } catch (IOException e) {
            logError(e);
        }
        return null;
    }

    /**
     * Private preferences holding p1 and p2 (the account), p3 (the cached device folder id) and p8
     * (an optional service root URL).
     */
    public static SharedPreferences getPrefs(Context con) {
        return con.getSharedPreferences("GDRV", Context.MODE_PRIVATE);
    }

    /** p8: root URL of the Drive REST service, the real service unless set. */
    public static String getDriveRootUrl(Context con) {
        return getPrefs(con).getString("p8", "https://www.googleapis.com/");
    }

    /**
     * Backuproot-folder(Hierarchy1) で、Backupdir(Hierarchy2,3) をListする
     *
     * @return false => IOException発生またはActivity終了
     */
    public static boolean listBackupFolders(Activity activity, Drive svc, String rootFolderId,
                                            ArrayList<com.google.api.services.drive.model.File> ownDirL,
                                            ArrayList<com.google.api.services.drive.model.File> remoteFreeDirL,
                                            ArrayList<com.google.api.services.drive.model.File> otherDirL) {
        // Lists the backup folders directly under the root folder, gives each a readable
        // description and the marker time, and sorts them into this device's folder, folders of
        // the same model, and the rest.
        String q = "'" + rootFolderId + "' in parents and mimeType='application/vnd.google-apps.folder' and trashed=false";
        logDebug("q=" + q);
        final String deviceLabel = getDeviceLabel(activity);
        final String remoteModel = Build.MODEL;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d H:mm");
        try {
            FileList fl = svc.files().list().setQ(q).setFields("files(id,name)").execute();
            if (isEmptyList(fl)) {
                return true;
            }
            Iterator<com.google.api.services.drive.model.File> it = fl.getFiles().iterator();
            while (it.hasNext()) {
                com.google.api.services.drive.model.File f = it.next();
                // Checked for each folder so the loop, with two Drive requests per folder, stops
                // once the screen is closing.
                if (activity.isFinishing()) return false;
                String fname = f.getName();

                // Only folders whose names carry ";GOLD;" or ";FREE;" are treated as device
                // backups.
                if (!(fname.contains(";GOLD;") || fname.contains(";FREE;"))) {
                    continue;  // 対象外のディレクトリは無視
                }

                Date lastMod = new Date();
                // A folder without complete.tsv is taken as an upload that never finished and is
                // deleted from Drive; a failed delete is logged and the folder is still left out
                // of the lists.
                SerialPair fi = getFileInfo(svc, f.getId(), "complete.tsv", lastMod);
                String fileId = fi == null ? null : (String) fi.first;
                if (fileId == null) {
                    logDebug("Not completed folder:" + f.getName());  // 未完了フォルダは削除
                    try {
                        svc.files().delete(f.getId()).execute();
                    } catch (IOException e) {
                        logError(e);
                    }
                    continue;
                }

                // With three parts the id is cut to 4 characters, so "Pixel;FREE;abcdef12" becomes
                // "Pixel;FREE;abcd..."; other names lose their last 12 characters.
                String[] sp = TextUtils.split(fname, ";");
                String chars = "";
                if (sp.length == 3) {
                    chars = sp[0] + ";" + sp[1] + ";" + sp[2].substring(0, Math.min(4, sp[2].length())) + "...";
                } else {
                    chars = fname.substring(0, fname.length() - 12);  // 末尾12文字を削除
                }

                f.setDescription(chars + " (" + activity.getString(R.string.gdu_lastmod) + " " + sdf.format(lastMod) + ")");
                // Stores the marker time on the entry so later sorting and display see the backup
                // time rather than the folder's own time.
                f.setModifiedTime(new DateTime(lastMod.getTime()));

                // An exact match is this device's folder; a name starting with this model is
                // another device of the same model; everything else is other devices.
                if (fname.equals(deviceLabel)) {
                    ownDirL.add(f);
                    continue;
                }
                if (fname.startsWith(remoteModel)) {
                    remoteFreeDirL.add(f);
                    continue;
                }
                otherDirL.add(f);
            }

        } catch (IOException e) {
            logError(e);
            return false;
        }

        return true;
    }

    /**
     * ローカルのバックアップディレクトリからworkDirへログを展開する
     *
     * @return 所属グループ数(失敗・中断時:-1)
     */
    public static int importLocalBackup(File srcDir, File workDir, ViewAdapter progress) {
        // Rebuilds group data files in workDir from a local backup copy, with the same regrouping
        // as downloadBackup. The progress adapter's update returns false to ask for an abort,
        // which gives -1.
        FileUtil.clearDirectory(workDir);
        File baseDir;
        try {
            // meta.tsv is searched in srcDir, then in its first entry, then in that entry's first
            // entry, so up to two wrapper folders are tolerated.
            if (!new File(srcDir, "meta.tsv").exists()) {
                baseDir = srcDir.listFiles()[0];
                if (!new File(baseDir, "meta.tsv").exists()) {
                    baseDir = baseDir.listFiles()[0];
                }
            } else {
                baseDir = srcDir;
            }
        } catch (Exception e) {
            // An empty or unreadable directory makes listFiles return null or an empty array; the
            // resulting exception is reported as -1.
            return -1;
        }
        logDebug("localBaseDir:" + baseDir.getAbsolutePath());
        try {
            File metaDest = new File(workDir, "meta.tsv");
            File metaSrc = new File(baseDir, "meta.tsv");
            if (!metaSrc.exists()) {
                return -1;
            }
            FileUtil.copyFile(metaSrc, metaDest);
            // The copied meta file decides which tracks are kept by importDatFile.
            LinkedHashMap<Long, String[]> metaMap = RecordStorage.parseMetaFile(metaDest);
            progress.update("", 3);

            File groupDest = new File(workDir, "group.tsv");
            File groupSrc = new File(baseDir, "group.tsv");
            if (groupSrc.exists()) {
                FileUtil.copyFile(groupSrc, groupDest);
            }
            progress.update("", 6);

            HashMap<Integer, HashSet<Long>> belongMap = new HashMap<>();
            File belongSrc = new File(baseDir, "belong.tsv");
            if (belongSrc.exists()) {
                parseBelongMap(belongMap, FileUtil.readFileText(belongSrc));
            }
            // The count of groups read from belong.tsv is the success result; it is 0 when there
            // is no belong.tsv.
            int groupCount = belongMap.keySet().size();
            if (!progress.update("", 10)) {
                return -1;
            }

            File[] dirs = baseDir.listFiles();
            if (dirs != null && dirs.length > 0) {
                HashSet<Long> done = new HashSet<>();
                File dlbz = new File(workDir, "dlbz");
                File zipWork = new File(workDir, "zipWork");
                // Splits 80 percent between the entries of baseDir, starting at 10; with 4 entries
                // each gets 20, and with 5 archives in one of them each archive adds 4.
                final float progUnit = 80.0f / dirs.length;
                float nowProg = 10.0f;
                for (File dir : dirs) {
                    if (!dir.isDirectory()) {
                        nowProg += progUnit;
                    } else {
                        // Plain files such as meta.tsv still use up their share of progress but
                        // are not searched for archives.
                        File[] bins = dir.listFiles(binFilter);
                        if (bins != null && bins.length > 0) {
                            final float progUnit2 = progUnit / bins.length;
                            for (File bin : bins) {
                                logDebug("bin:" + bin.getName() + ",len=" + bin.length());
                                // Empty archives are skipped but still advance progress.
                                if (bin.length() > 0L) {
                                    FileUtil.clearDirectory(zipWork);
                                    // zipWork is cleared first so listFiles only sees this
                                    // archive's contents; only the first matching data file of
                                    // each archive is imported.
                                    ExternalUtil.extractZip(bin, dlbz, zipWork);
                                    File[] dats = zipWork.listFiles(datFilter);
                                    if (dats != null && dats.length > 0) {
                                        importDatFile(belongMap, done, metaMap, dats[0], workDir, (int) nowProg, progress);
                                    }
                                }
                                nowProg += progUnit2;
                                if (!progress.update("", (int) nowProg)) {
                                    return -1;
                                }
                                // Removes the intermediate file made during extraction before the
                                // next archive.
                                dlbz.delete();
                            }
                        }
                    }
                }
            }
            return groupCount;
        } catch (IOException e) {
            logError(e);
            return -1;
        }
    }

    /**
     * Treats a null result, an empty result or an empty or missing file list all as no match.
     */
    public static boolean isEmptyList(FileList fl) {
        return fl == null || fl.isEmpty() || fl.getFiles() == null || fl.getFiles().isEmpty();
    }

    /**
     * Prints stack traces only when a debug flag is on; with only GDriveImporter.debugEnabled set,
     * the trace is printed but the message line is not logged.
     */
    public static void logError(Exception e) {
        if (debugLog || MainAct.debug || GDriveImporter.debugEnabled) {
            logDebug(e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Logs only when debugLog or MainAct.debug is set.
     */
    public static void logDebug(String msg) {
        if (debugLog || MainAct.debug) {
            Log.i("**evverex GDriveUtil", msg);
        }
    }

    /**
     * 他端末のバックアップから取込先を選択させる
     */
    public final boolean listRestoreChoices(Activity activity, DetachAwareProgressDialog task, ViewAdapter progress) {
        // Offers backups of other devices for import: this device's own folder is excluded,
        // same-model folders come before the rest, and the dialog runs on the UI thread.
        Drive svc = newDriveService();
        final String rootId;
        try {
            rootId = findFolderId(svc, "root", "YamatabiLogger");
        } catch (IOException e) {
            logError(e);
            return false;
        }
        // A missing root folder means there are no backups at all; the UI is told and the call
        // still counts as handled.
        if (rootId == null) {
            activity.runOnUiThread(new ActionRunnable(activity, 2));
            return true;
        }
        // Stops if the progress dialog was dismissed while the root folder was being found.
        if (BackupUtils.isDialogDismissed(task)) {
            return false;
        }

        ArrayList<com.google.api.services.drive.model.File> ownDirs = new ArrayList<>();
        ArrayList<com.google.api.services.drive.model.File> remoteFreeDevices = new ArrayList<>();
        ArrayList<com.google.api.services.drive.model.File> otherDirs = new ArrayList<>();

        if (listBackupFolders(activity, svc, rootId, ownDirs, remoteFreeDevices, otherDirs)
                && !activity.isFinishing() && !BackupUtils.isDialogDismissed(task)) {
            // Only this device's own folder exists, which leaves nothing to import.
            if (remoteFreeDevices.isEmpty() && otherDirs.isEmpty()) {
                activity.runOnUiThread(new ActionRunnable(activity, 2));
                return true;
            }
            List<com.google.api.services.drive.model.File> none = Collections.emptyList();
            Collections.sort(remoteFreeDevices, new SortComparator(1));
            Collections.sort(otherDirs, new SortComparator(2));
            // Starts from an empty list so choices is a new list that the dialog can keep.
            ArrayList<com.google.api.services.drive.model.File> choices = new ArrayList<>(none);
            choices.addAll(remoteFreeDevices);
            choices.addAll(otherDirs);

            String[] descArr = new String[choices.size()];
            for (int i = 0; i < choices.size(); i++) {
                descArr[i] = choices.get(i).getDescription();
            }
            // The Drive service is handed to the dialog so the chosen folder can be used without
            // building a new one.
            activity.runOnUiThread(new DeleteChoiceRunnable(this, activity, descArr, progress, choices, svc));
            return true;
        }
        return false;
    }

    /**
     * Marks a backup folder as complete, which is what listBackupFolders and promptRestore test
     * for. A new marker holding "1" is uploaded when none exists; an existing one only has its
     * modified time set to now.
     */
    public final boolean markComplete(String dirId, String fileId) {
        logDebug("touch:complete.tsv");
        Drive svc = newDriveService();

        try {
            // An invalid token has already cleared the saved account inside isAuthInvalid.
            if (isAuthInvalid()) return false;

            if (fileId != null) {  // AlreadyUploaded
                logDebug("cached-fileId=" + fileId);
            } else {
                fileId = findFileId(svc, dirId, "complete.tsv");
                if (fileId == null) {
                    File lfc = new File(context.getCacheDir(), "complete.tsv");
                    try {
                        FileUtil.writeText(lfc, "1", false);
                    } catch (NoSpaceException e) {
                        // A full disk while writing the one-byte marker is rethrown unchecked.
                        throw new RuntimeException(e);
                    }
                    try {
                        fileId = uploadFile(lfc, dirId, false);
                        logDebug("new-fileId=" + fileId);
                        // A freshly uploaded marker already has the current time, so the touch
                        // below is skipped.
                        return fileId != null;
                    } finally {
                        lfc.delete();
                    }
                }

                logDebug("old-fileId=" + fileId);
            }

            // touch
            com.google.api.services.drive.model.File cf = new com.google.api.services.drive.model.File()
                    .setModifiedTime(new DateTime(System.currentTimeMillis()));
            com.google.api.services.drive.model.File f = svc.files().update(fileId, cf).execute();
            if (f == null) return false;
            logDebug("setModifiedTime:" + f.getId());
            return true;

        } catch (IOException e) {
            logError(e);
            return false;
        }
    }

    /**
     * Uploads src into parentId under the same name and returns the Drive file id or null. An
     * existing file is overwritten in place; otherwise an empty file is created first and filled
     * by the same update call. With nameOnly true, an existing file of the same byte size counts
     * as already uploaded.
     */
    public final String uploadFile(File src, String parentId, boolean nameOnly) {
        final String fname = src.getName();
        logDebug("upload:" + fname);
        Drive svc = newDriveService();
        try {
            if (isAuthInvalid()) return null;
            logDebug("folderId=" + parentId);

            com.google.api.services.drive.model.File destDir = new com.google.api.services.drive.model.File()
                    .setParents(Collections.singletonList(parentId))
                    .setMimeType("application/octet-stream")
                    .setName(fname);
            String fileId = null;
            {  //--Update処理か判定 → fileIdの取得

                SerialPair fi = getFileInfo(svc, parentId, fname, new Date());
                fileId = fi == null ? null : (String) fi.first;
                if (fileId != null) {
                    logDebug("old-fileId=" + fileId);
                    if (nameOnly) {
                        Long size = (Long) fi.second;
                        logDebug("size=" + size);
                        // Size is the only comparison, so a changed archive of exactly the same
                        // length is not uploaded again.
                        if (size != null && size == src.length()) {
                            logDebug("sameSize skip:" + fileId);
                            return fileId;
                        }
                    }
                } else {  //--CreateOnly処理
                    // Creating the metadata first gives a file id, so new and existing files both
                    // take the same content update path below.
                    fileId = svc.files().create(destDir).setFields("id").execute().getId();
                    logDebug("new-fileId=" + fileId);
                }
            }

            // A cancel after an empty file was created leaves that empty file on Drive.
            if (cancelled) return null;

            // The whole file is read into memory before sending.
            byte[] pob = FileUtil.readFileBytes(src);

            com.google.api.services.drive.model.File fo = null;
            ByteArrayContent mediaContent = new ByteArrayContent("application/octet-stream", pob);

            // 最大5回リトライ
            for (int i = 0; i < 5; i++) {
                try {
                    fo = svc.files().update(fileId, new com.google.api.services.drive.model.File(), mediaContent).execute();
                    break;
                } catch (IOException e) {
                    if (cancelled) return null;
                    SystemClock.sleep(3000 + 1200 * i);
                    logDebug("retry:" + i);
                }
            }
            if (fo == null) return null;

            logDebug("uploaded:" + fo.getId());
            return fo.getId();

        } catch (IOException e) {
            logError(e);
        }

        return null;
    }

    /**
     * Uploads what changed since the last backup. It returns TRUE when nothing was uploaded, the
     * markComplete result otherwise, FALSE on failure and null on cancel. errRemList holds the
     * queued track ids still to send; a non-empty queue forces both the meta file and the track
     * pass.
     */
    public final Boolean uploadChanged(boolean upMeta, boolean upb, HashSet<Long> errRemList, BackupProgressListener progressListener) {
        if (appFolderId == null) return Boolean.FALSE;

        if (!errRemList.isEmpty()) {
            upMeta = true;
            upb = true;
        }

        Drive svc = newDriveService();
        final Context con = context;

        String dataDir = RecordStorage.getDataDir(con);
        File f;
        boolean uploaded = false;

        // The meta file is sent whole; a success clears the local-changes flag.
        if (upMeta && (f = new File(dataDir, "meta.tsv")).exists()) {
            String fileId = uploadFile(f, appFolderId, false);
            if (cancelled) return null;
            if (fileId == null) return Boolean.FALSE;
            GoogleDriveBackupService.setLocalChangesPending(con, false);
            uploaded = true;
        }

        progressListener.setProgress(25);

        if (upb) {
            // 一時ファイル置き場
            File uploadTmpDir = new File(con.getDir("gduData", Context.MODE_PRIVATE), "uploadLocalF");
            FileUtil.clearDirectory(uploadTmpDir);

            f = new File(dataDir, "group.tsv");
            if (f.exists()) {
                String fileId = uploadFile(f, appFolderId, false);
                if (cancelled) return null;
                if (fileId == null) return Boolean.FALSE;
                uploaded = true;
            }

            progressListener.setProgress(50);

            File dir = new File(dataDir);
            // Every group file is scanned even when only a few tracks are queued, because
            // belong.tsv must list all tracks of every group.
            File[] dats = dir.listFiles(datFilter);
            if (dats != null && dats.length > 0) {
                logDebug("files:" + dats.length);

                LinkedHashMap<Long, String[]> metaMap = RecordStorage.loadMetaMap(con);
                HashSet<Long> done = new HashSet<>();

                StringBuilder belongSb = new StringBuilder();

                //--- 各datファイルのkukanIdを取得
                for (File dat : dats) {
                    String datName = dat.getName();
                    // The group id is the file name before the first dot, so "3.dat" gives 3.
                    int groupId = Integer.parseInt(datName.substring(0, datName.indexOf(".")));
                    ArrayList<TrackEntry> kukans = RecordStorage.scanKukanFile(dat, groupId);
                    // Each group line starts with its id; ids of its tracks are appended below and
                    // the line ends after the loop, matching the format parseBelongMap reads.
                    belongSb.append(groupId);

                    for (TrackEntry ke : kukans) {
                        if (cancelled) return null;

                        long kukanId = ke.startTime.getTime();
                        belongSb.append("\t").append(kukanId);
                        done.add(kukanId);

                        // Only queued tracks are uploaded; the others only add to belong.tsv and
                        // done.
                        if (!errRemList.contains(kukanId)) continue;

                        File datz1 = new File(uploadTmpDir, datFileName(kukanId));
                        // Extracts this one track from its group file into a file named by
                        // datFileName.
                        RecordStorage.copyRecords(ke.trackId, RecordStorage.getKukanFile(con, groupId), datz1);

                        // Tracks are spread over ten subfolders by the last digit of their id, for
                        // example id ...123 goes to folder "3"; if the folder cannot be obtained
                        // the track stays queued.
                        String subDirName = String.valueOf(kukanId % 10L);
                        String subDirId = getOrCreateFolder(svc, appFolderId, subDirName);
                        if (subDirId == null) continue;

                        //--- アップロード
                        String parentPath = datz1.getParent();
                        String datzName = datz1.getName();
                        File idxTmp = new File(parentPath, datzName.replace(".dat", ".idx"));
                        // Track index 0 because the single-track file holds only this track.
                        String tsv = buildIndexLine(metaMap, kukanId, 0);
                        File zipTmpCache = new File(con.getCacheDir(), datzName + ".z");
                        try {
                            FileUtil.writeText(idxTmp, tsv, false);
                            File[] datArr = new File[2];
                            datArr[0] = datz1;
                            datArr[1] = idxTmp;
                            // Zips the data file and its one-line index together; the archive goes
                            // to the cache directory and is deleted in finally along with the
                            // index file.
                            ExternalUtil.zipFiles(zipTmpCache, parentPath, datArr, false, true, null);

                            // オプション(GPX)アップロード有効時はGPXも成功した場合のみ完了とする
                            if (uploadFile(zipTmpCache, subDirId, true) != null
                                    && (!GoogleDriveBackupService.getPrefs(con).getBoolean("p7", false)
                                    || uploadGpx(svc, ke, groupId))) {
                                GoogleDriveBackupService.removeQueued(con, kukanId);
                                SharedPreferences prefs = GoogleDriveBackupService.getPrefs(con);
                                // p5 records the last track id sent.
                                prefs.edit().putLong("p5", kukanId).apply();
                            }
                        } catch (IOException e) {
                            // An IOException from zipping, writing or the GPX upload ends the
                            // whole run with FALSE.
                            logError(e);
                            return Boolean.FALSE;
                        } finally {
                            zipTmpCache.delete();
                            idxTmp.delete();
                        }
                    }

                    belongSb.append("\n");
                }
                progressListener.setProgress(70);

                String belong = belongSb.toString();

                // belong.tsv is rebuilt from scratch on every run, and a successful upload clears
                // the full-sync flag.
                File bf = new File(con.getCacheDir(), "belong.tsv");
                try {
                    FileUtil.writeText(bf, belong, false);
                    String fileId = uploadFile(bf, appFolderId, false);
                    if (cancelled) return null;
                    if (fileId == null) return Boolean.FALSE;
                    GoogleDriveBackupService.setFullSyncPending(con, false);
                } catch (NoSpaceException e) {
                    return Boolean.FALSE;
                } finally {
                    bf.delete();
                }

                // Queued ids not found in any group file no longer exist locally and are dropped
                // from the queue.
                for (Long kukan : errRemList) {
                    // datファイルに存在しないものは対象から外す
                    if (!done.contains(kukan)) {
                        GoogleDriveBackupService.removeQueued(con, kukan);
                        logDebug("errRemove:" + kukan);
                    }
                }
                uploaded = true;
            }
        }
        progressListener.setProgress(99);

        // The marker is touched only after something was sent, so its time keeps showing the last
        // real upload.
        if (uploaded) {
            return markComplete(appFolderId, completeFileId);
        }

        return Boolean.TRUE;
    }

    /**
     * Exports one track as GPX into root folder / "gpx" / "yyyyMM" of the track start, named like
     * "2024-01-02_153000.gpx". It throws IOException when the root folder is missing, and returns
     * false when a folder, the export or the upload fails.
     */
    public final boolean uploadGpx(Drive svc, TrackEntry ke, int groupId) throws IOException {
        String baseFolderId = findFolderId(svc, "root", "YamatabiLogger");
        if (baseFolderId == null) throw new IOException("baseFolder is null");
        String gpxDirId = getOrCreateFolder(svc, baseFolderId, "gpx");
        if (gpxDirId == null) return false;
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMM");
        String dirInGpx = sdf2.format(ke.startTime);
        String dirId = getOrCreateFolder(svc, gpxDirId, dirInGpx);
        if (dirId == null) return false;

        long kukanId = ke.startTime.getTime();
        int trackId = ke.trackId;
        final Context con = context;
        // Reads the track's records from its group file by track index.
        ArrayList locList = RecordStorage.readRecords(con, trackId, groupId);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
        String filename = sdf.format(ke.startTime);
        LinkedHashMap<Long, String[]> metaMap = RecordStorage.loadMetaMap(con);
        String[] meta = metaMap.get(kukanId);
        // The name taken from the track's meta row is passed to the exporter; it is null when the
        // track has no meta row.
        String opt = meta != null ? (String) androidx.fragment.app.g_2.B(meta).h : null;
        File optDir = new File(con.getDir("gduData", Context.MODE_PRIVATE), "uploadOpt");
        if (!optDir.exists()) {
            optDir.mkdirs();
        }
        // Built in a private work folder and always deleted after the upload attempt.
        File gpxFile = new File(optDir, filename + ".gpx");
        try {
            if (TrackExporter.writeGpxFile(context, filename, null, gpxFile, locList, false, true, opt, Collections.emptyList()) == null) {
                return false;
            }
            return uploadFile(gpxFile, dirId, false) != null;
        } finally {
            gpxFile.delete();
        }
    }

    /**
     * Uploads one already extracted track file with its index line into subfolder kukanId modulo
     * 10, then optionally its GPX, then meta.tsv, and finally touches the marker. Returns the
     * markComplete result, or false on any earlier failure.
     */
    public final boolean uploadOneFile(long kukanId, File datZ, TrackEntry k) {
        if (appFolderId == null) return false;

        Drive svc = newDriveService();

        String subDirName = String.valueOf(kukanId % 10L);
        String destDirId = getOrCreateFolder(svc, appFolderId, subDirName);
        if (destDirId == null) return false;

        boolean result = false;

        String datName = datZ.getName();
        String parentPath = datZ.getParent();
        final Context con = context;
        LinkedHashMap<Long, String[]> metaMap = RecordStorage.loadMetaMap(con);
        File idxTmp = new File(parentPath, datName.replace(".dat", ".idx"));
        String tsv = buildIndexLine(metaMap, kukanId, 0);
        File zipTmp = new File(con.getCacheDir(), datName.concat(".z"));
        try {
            FileUtil.writeText(idxTmp, tsv, false);
            File[] datArr = new File[2];
            datArr[0] = datZ;
            datArr[1] = idxTmp;
            ExternalUtil.zipFiles(zipTmp, parentPath, datArr, false, true, null);

            if (uploadFile(zipTmp, destDirId, false) == null) {
                return false;
            }

            boolean errRem = false;
            // -- GPXアップロード
            final boolean optEnabled = GoogleDriveBackupService.getPrefs(con).getBoolean("p7", false);

            if (optEnabled) {

                // The GPX is written from k, so it is only trusted when k starts at the given id;
                // a mismatch keeps the track queued.
                if (k.startTime.getTime() != kukanId) {
                    // kukanIdが一致しない場合はスキップ
                    logDebug("INVALID kukan. optional skip:" + k);
                    errRem = true;
                } else {
                    // k.sourceId is used as the group id to read the track's records.
                    errRem = !uploadGpx(svc, k, k.sourceId);
                }
            }

            // Only when every part succeeded does the track leave the queue and become the last
            // sent id in p5.
            if (!errRem) {
                GoogleDriveBackupService.removeQueued(con, kukanId);
                SharedPreferences prefs = GoogleDriveBackupService.getPrefs(con);
                prefs.edit().putLong("p5", kukanId).apply();
            }
            File f;
            String dataDir = RecordStorage.getDataDir(con);
            // meta.tsv is sent even when the track stays queued, and a failure here returns false
            // before the marker is touched.
            f = new File(dataDir, "meta.tsv");
            if (f.exists()) {
                String fileId = uploadFile(f, appFolderId, false);
                if (fileId == null) return false;

                GoogleDriveBackupService.setLocalChangesPending(con, false);
            }

            result = markComplete(appFolderId, completeFileId);

        } catch (IOException e) {
            // IOException, including one from uploadGpx when the root folder is missing, leaves
            // result false.
            logError(e);
        } finally {
            zipTmp.delete();
            idxTmp.delete();
        }
        return result;
    }

    /**
     * Fetches a token to prove the account still works; a null token or any exception clears the
     * saved account and cached folder id and reports true, so callers stop before any Drive
     * request.
     */
    public final boolean isAuthInvalid() {
        final Context con = context;
        try {
            String token = credential.getToken();
            if (token == null) {
                logDebug("token is null");
                clearAccount(con);
                return true;
            }

        } catch (Exception e) {
            logError(e);
            clearAccount(con);
            return true;
        }
        return false;
    }

    /**
     * Builds a new service for each operation, using the current credential and the root URL from
     * preference p8.
     */
    public final Drive newDriveService() {
        return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setRootUrl(getDriveRootUrl(context))
                .setApplicationName("Yamatabi Logger")
                .build();
    }

    /**
     * Overwrites dest rather than appending, and closes the stream on every path.
     */
    public final boolean downloadFile(Drive svc, String fileId, File dest) {
        FileOutputStream fo = null;
        try {
            String absPath = dest.getAbsolutePath();
            logDebug("open:" + absPath);
            fo = new FileOutputStream(absPath, false);
            return downloadTo(svc, fileId, fo);
        } catch (FileNotFoundException e) {
            logError(e);
            return false;
        } finally {
            FileUtil.closeFileStream(fo);
        }
    }

    /**
     * Restores from a Drive backup folder into the local data directory. meta.tsv is required,
     * group.tsv and belong.tsv are optional, and each subfolder's ".dat.z" archives are unzipped
     * and regrouped by importDatFile. Returns true on success, false on failure and null on
     * cancel; the work folder is removed in every case.
     */
    public final Boolean downloadBackup(String folderId, final BackupProgressListener progressListener) {
        Drive svc = newDriveService();
        final Context con = context;
        File dldirCache = con.getDir("gduData", Context.MODE_PRIVATE);
        File dlDir = new File(dldirCache, "downloadDir");
        // Cleared first so files from an earlier attempt cannot reach restoreFromDir.
        FileUtil.clearDirectory(dlDir);
        try {
            File lfm;

            //---- Download meta file
            String mfId = findFileId(svc, folderId, "meta.tsv");

            lfm = new File(dlDir, "meta.tsv");
            // Without meta.tsv nothing can be matched, so the restore stops before touching local
            // data.
            if (mfId == null) {
                return false;
            }
            if (!downloadFile(svc, mfId, lfm)) {
                return false;
            }
            LinkedHashMap<Long, String[]> metaMap = RecordStorage.parseMetaFile(lfm);
            progressListener.update("", 3);

            //---- Download group file
            mfId = findFileId(svc, folderId, "group.tsv");
            if (mfId != null) {
                if (!downloadFile(svc, mfId, new File(dlDir, "group.tsv"))) {
                    return false;
                }
            }
            if (cancelled) return null;

            progressListener.update("", 6);
            //--- Download belong file
            HashMap<Integer, HashSet<Long>> belongMap = new HashMap<>();
            mfId = findFileId(svc, folderId, "belong.tsv");
            if (mfId != null) {
                // belong.tsv is read into memory and only parsed, never copied into the data
                // directory.
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                // If this download fails, the restore ends with FALSE.
                if (!downloadTo(svc, mfId, bo)) {
                    return false;
                }
                bo.close();
                String content = new String(bo.toByteArray());
                parseBelongMap(belongMap, content);
            }
            if (cancelled) return null;
            progressListener.update("", 10);

            // Lists every subfolder of the backup, such as "init" and "0" to "9", in Drive's
            // listing order.
            String q = "'" + folderId + "' in parents and mimeType ='application/vnd.google-apps.folder' and trashed=false";

            logDebug("dq=" + q);
            FileList dfl = svc.files().list().setQ(q).execute();
            if (!isEmptyList(dfl)) {
                //---- Download dat-directory
                HashSet<Long> done = new HashSet<>();
                File dlzip = new File(dlDir, "dl.zip");
                File dlbz = new File(dlDir, "dlbz");
                File zipWork = new File(dlDir, "zipWork");

                // Splits 80 percent between subfolders starting from 10; with 11 subfolders each
                // gets about 7.27, divided again between that subfolder's archives.
                final float progUnit = 80.0f / dfl.getFiles().size();
                Iterator<com.google.api.services.drive.model.File> it = dfl.getFiles().iterator();
                float nowProg = 10.0f;

                while (it.hasNext()) {

                    com.google.api.services.drive.model.File df = it.next();

                    // Matching ".dat.z" picks up both whole-group archives and single-track
                    // archives and leaves ".idx" files out.
                    String q2 = "'" + df.getId() + "' in parents and mimeType!='application/vnd.google-apps.folder' and name contains '.dat.z' and trashed=false";
                    logDebug("q=" + q2);
                    FileList dfl2 = svc.files().list().setQ(q2).setFields("files(id,name,size)").execute();
                    if (isEmptyList(dfl2)) {
                        continue;
                    }

                    final float progUnit2 = progUnit / dfl2.getFiles().size();

                    for (com.google.api.services.drive.model.File df2 : dfl2.getFiles()) {

                        logDebug("bin:" + df2.getName() + ",len=" + df2.getSize());

                        // Empty archives are skipped but still advance progress.
                        if (df2.getSize() > 0) {
                            if (!downloadFile(svc, df2.getId(), dlzip)) {
                                return false;
                            }

                            FileUtil.clearDirectory(zipWork);
                            ExternalUtil.extractZip(dlzip, dlbz, zipWork);

                            File[] dats = zipWork.listFiles(datFilter);
                            if (dats != null && dats.length > 0) {
                                // Group files are written into dlDir itself, which is the folder
                                // restoreFromDir copies from.
                                importDatFile(belongMap, done, metaMap, dats[0], dlDir, (int) nowProg, progressListener);
                            }
                        }

                        nowProg += progUnit2;
                        if (cancelled) return null;
                        progressListener.update("", (int) nowProg);

                    }

                    // Removes the per-archive scratch files so restoreFromDir does not copy them
                    // into the data directory.
                    dlzip.delete();
                    dlbz.delete();
                }
            }

            if (cancelled) return null;
            progressListener.update("", 90);

            // Local data is replaced only here, after every download and import step succeeded.
            restoreFromDir(con, dlDir, progressListener);

            return true;

        } catch (IOException e) {
            logError(e);
        } finally {
            // Runs on success, failure and cancel alike; the restored copies already live in the
            // data directory.
            FileUtil.deleteRecursive(dlDir);
        }

        return false;
    }

    /**
     * Checks the token first, then streams the file content into fo; the stream is not closed
     * here.
     */
    public final boolean downloadTo(Drive svc, String fileId, OutputStream fo) {
        try {
            if (isAuthInvalid()) return false;
            svc.files().get(fileId).executeMediaAndDownloadTo(fo);
            logDebug("downloaded:" + fileId);
            return true;
        } catch (IOException e) {
            logError(e);
            return false;
        }
    }

    /**
     * Falls back to the "no account" string resource when no account is selected.
     */
    public final String getAccountName() {
        String n = credential.getSelectedAccountName();
        return TextUtils.isEmpty(n) ? context.getString(R.string.gdu_account_none) : n;
    }

    /**
     * Like listRestoreChoices but includes this device's own folder, listed first, and passes the
     * device label and root folder id to the selection dialog, which later calls back through
     * callback.
     */
    public final void showRestoreChoices(MainAct activity, final LoadCallback callback) {
        Drive svc = newDriveService();
        final String rootId;
        try {
            rootId = findFolderId(svc, "root", "YamatabiLogger");
        } catch (IOException e) {
            logError(e);
            return;
        }
        if (rootId == null) {
            activity.runOnUiThread(new ActionRunnable(activity, 2));
            return;
        }

        ArrayList<com.google.api.services.drive.model.File> ownDirs = new ArrayList<>();
        ArrayList<com.google.api.services.drive.model.File> remoteFreeDevices = new ArrayList<>();
        ArrayList<com.google.api.services.drive.model.File> otherDirs = new ArrayList<>();

        // A failed listing or a closing activity ends without any UI feedback.
        if (listBackupFolders(activity, svc, rootId, ownDirs, remoteFreeDevices, otherDirs)) {
            if (activity.isFinishing()) return;

            if (ownDirs.isEmpty() && remoteFreeDevices.isEmpty() && otherDirs.isEmpty()) {
                activity.runOnUiThread(new ActionRunnable(activity, 2));
                return;
            }

            Collections.sort(remoteFreeDevices, new SortComparator(1));
            Collections.sort(otherDirs, new SortComparator(2));
            // Appends to ownDirs, so the own folder stays first and its index matches descArr.
            ownDirs.addAll(remoteFreeDevices);
            ownDirs.addAll(otherDirs);

            String[] descArr = new String[ownDirs.size()];
            for (int i = 0; i < ownDirs.size(); i++) {
                descArr[i] = ownDirs.get(i).getDescription();
            }

            final String deviceLabel = getDeviceLabel(activity);
            final Drive sharedSvc = svc;
            activity.runOnUiThread(new DataSelectRunnable(this, activity, descArr, ownDirs, deviceLabel, sharedSvc, rootId, callback));
        }
    }

    /**
     * Full backup: makes sure the root folder and this device's folder exist, uploads every
     * non-empty group file zipped into "init" with its index file, then meta.tsv, group.tsv and
     * belong.tsv, and finally the marker. Returns null on cancel and false on failure.
     */
    public final Boolean uploadBackup(BackupProgressListener progressListener) {

        Drive svc = newDriveService();

        String parentId = getOrCreateFolder(svc, "root", "YamatabiLogger");
        if (parentId == null) return false;

        final Context con = context;

        appFolderId = getOrCreateFolder(svc, parentId, getDeviceLabel(con));
        SharedPreferences prefs = con.getSharedPreferences("GDRV", Context.MODE_PRIVATE);
        // The folder id is cached in p3 before the null check, so a failure also clears the cached
        // id.
        prefs.edit().putString("p3", appFolderId).apply();
        if (appFolderId == null) return false;

        progressListener.setProgress(5);
        String dataDir = RecordStorage.getDataDir(con);
        // With no group files only the marker is written; meta and group files are sent only
        // inside this branch.
        File[] dats = new File(dataDir).listFiles(datFilter);
        if (dats != null && dats.length > 0) {

            logDebug("files:" + dats.length);

            String initDirId = getOrCreateFolder(svc, appFolderId, "init");
            if (initDirId == null) return false;

            //--- まずdatをinitにUpload
            LinkedHashMap<Long, String[]> metaMap = RecordStorage.loadMetaMap(con);
            StringBuilder belongSb = new StringBuilder();

            // 1ファイルあたり4段階で進捗を更新
            final float progUnit = 90.0f / dats.length / 4.0f;

            for (int i = 0; i < dats.length; i++) {
                int step = i * 4;
                progressListener.setProgress((int) (step * progUnit) + 5);
                if (cancelled) return null;

                File dat = dats[i];
                // Empty group files are neither uploaded nor listed in belong.tsv.
                if (dat.length() == 0) {
                    continue;
                }
                String datName = dat.getName();
                File[] datArr = new File[1];
                datArr[0] = dat;
                String parentPath = dat.getParent();
                File zipTmpCache = new File(con.getCacheDir(), datName + ".z");
                try {
                    ExternalUtil.zipFiles(zipTmpCache, parentPath, datArr, false, true, null);
                    progressListener.setProgress((int) ((step + 1) * progUnit) + 5);
                    if (cancelled) return null;
                    // The same-size check lets a rerun after an interrupted backup skip archives
                    // that are already complete.
                    String fileId = uploadFile(zipTmpCache, initDirId, true);
                    if (cancelled) return null;
                    if (fileId == null) return false;
                } finally {
                    zipTmpCache.delete();
                }

                progressListener.setProgress((int) ((step + 2) * progUnit) + 5);
                // The group id is the file name before the first dot, so "3.dat" gives 3.
                int groupId = Integer.parseInt(datName.substring(0, datName.indexOf(".")));
                ArrayList<TrackEntry> kukans = RecordStorage.scanKukanFile(dat, groupId);
                belongSb.append(groupId);

                //-- datに対するIndexFileをUpload
                StringBuilder tsv = new StringBuilder();

                for (TrackEntry k : kukans) {
                    long kukanId = k.startTime.getTime();
                    // Here the real track index inside the group file is recorded, unlike the
                    // single-track uploads, which use 0.
                    tsv.append(buildIndexLine(metaMap, kukanId, k.trackId));
                    belongSb.append("\t").append(kukanId);
                }
                belongSb.append("\n");

                // The index file is named by the group, so its name matches the group's archive
                // and a rerun can skip it by size.
                File idxTmpCache = new File(con.getCacheDir(), groupId + ".idx");
                try {
                    FileUtil.writeText(idxTmpCache, tsv.toString(), false);
                    step += 3;
                    progressListener.setProgress((int) (step * progUnit) + 5);
                    if (cancelled) return null;
                    String fileId = uploadFile(idxTmpCache, initDirId, true);
                    if (cancelled) return null;
                    if (fileId == null) return false;
                } catch (NoSpaceException e) {
                    return false;
                } finally {
                    idxTmpCache.delete();
                }

            }

            boolean debugEnt = GoogleDriveBackupService.debugLogging;
            // An empty list clears the recorded local track changes, since every track has just
            // been uploaded.
            GoogleDriveBackupService.saveLocalTrackChanges(con, Collections.<Long>emptyList());
            progressListener.setProgress(95);

            File f;
            f = new File(dataDir, "meta.tsv");

            if (f.exists()) {
                String fileId = uploadFile(f, appFolderId, false);
                if (cancelled) return null;
                if (fileId == null) return false;
                GoogleDriveBackupService.setLocalChangesPending(con, false);
            }

            f = new File(dataDir, "group.tsv");
            if (f.exists()) {
                String fileId = uploadFile(f, appFolderId, false);
                if (cancelled) return null;
                if (fileId == null) return false;
            }

            progressListener.setProgress(97);
            // belong.tsv maps each uploaded group to its tracks and is what restore uses to
            // rebuild groups; a successful upload clears the full-sync flag.
            File bf = new File(con.getCacheDir(), "belong.tsv");
            try {
                FileUtil.writeText(bf, belongSb.toString(), false);

                String fileId = uploadFile(bf, appFolderId, false);
                if (cancelled) return null;
                if (fileId == null) return false;
                GoogleDriveBackupService.setFullSyncPending(con, false);
            } catch (NoSpaceException e) {
                return false;
            } finally {
                bf.delete();
            }
        }
        progressListener.setProgress(99);

        // Null makes markComplete search for an existing marker before creating one.
        return markComplete(appFolderId, null);
    }

    /**
     * バックアップ先フォルダにcomplete.tsvがあるかを調べる
     */
    public final Boolean hasRemoteBackup() {
        // Returns TRUE when this device's backup folder holds complete.tsv, FALSE when it does
        // not, and null on a network error. It also fills appFolderId and completeFileId for later
        // uploads.
        Drive svc = newDriveService();
        final Context con = context;
        try {

            // Tries the folder id cached in p3 before searching Drive by name.
            if (appFolderId == null) {
                appFolderId = getPrefs(con).getString("p3", null);
            }

            // A cached folder that no longer has the marker falls through to a fresh search by
            // name.
            if (appFolderId != null && (completeFileId = findFileId(svc, appFolderId, "complete.tsv")) != null) {
                return Boolean.TRUE;
            }

            String parentId = findFolderId(svc, "root", "YamatabiLogger");
            if (parentId == null) return Boolean.FALSE;

            appFolderId = findFolderId(svc, parentId, getDeviceLabel(con));
            // The search result is cached in p3 even when it is null, which clears a stale id.
            getPrefs(con).edit().putString("p3", appFolderId).apply();
            if (appFolderId == null) return Boolean.FALSE;

            return (completeFileId = findFileId(svc, appFolderId, "complete.tsv")) != null;

        } catch (IOException e) {
            logError(e);
        }
        return null;
    }

    /**
     * True only when an account is selected, either restored by the constructor or set on the
     * credential by a caller; the token is not checked here.
     */
    public final boolean isSignedIn() {
        return credential.getSelectedAccount() != null;
    }
}
