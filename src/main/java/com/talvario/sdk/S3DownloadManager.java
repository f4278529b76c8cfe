/*
 * Keeps a local copy of each processed drive's gzip result file from an S3 bucket, using the hash
 * column of the trips table to track what has been fetched. sync lists the user's prefix to get
 * each file's ETag and clears stored hashes that no longer match. It then downloads every trip row
 * with hide, state and tag_only all 0 and a null hash into a temp file, records the ETag, and
 * moves the file into the results dir as driveID.gz. Drives absent from the listing are marked
 * MISSING, hash writes take the lock passed to the constructor, and onStop starts a thread that
 * prunes pending, expired and temporary files.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.internal.types.NetworkResult;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.AwsTokens;
import com.talvario.sdk.types.TripListChange;
import com.talvario.sdk.util.FileUtils;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/// downloads all drives' MM files from S3

public class S3DownloadManager extends AbstractManager {

    public static final String TAG = "S3Downloader";

    public static final String DOWNLOADS_DIR_NAME = "downloads";

    /**
     * Column order matters: readers take drive_id from cursor index 0 and hash from index 1.
     */
    public static final String[] DRIVE_ID_PROJECTION = {
            "drive_id",
            "hash"
    };

    /**
     * Lock shared through the constructor; every hash write in this class holds it around the
     * trips update.
     */
    public final Object mSync;
    /**
     * Set lazily by getMMDrivesDir under this object's monitor; holds each finished drive file,
     * named driveID.gz.
     */
    public File _mMMDrivesDir;
    /**
     * Set lazily by getDownloadsDir; downloads land here under random names before being moved
     * into the results dir, and the cleanup thread empties it.
     */
    public File _mDownloadsDir; // temp dir
    /**
     * Count of successful S3 fetches in the current sync; reset to 0 at the start of each sync and
     * returned in its NetworkResult.
     */
    public int mRunningFileCount;

    /**
     * Cleanup started on its own thread from onStop; any exception is caught and logged so it
     * never escapes the thread.
     */
    class CleanTripFilesThread implements Runnable {

        @Override
        public void run() {
            try {
                cleanPendingDrives();
                cleanExpiredDrives();
                // Emptying the temp dir last removes files left behind when a move into the
                // results dir failed.
                FileUtils.cleanDir(TAG, getDownloadsDir());
            } catch (Exception e) {
                CLog.e(TAG, "CleanTripFilesThread", e);
            }
        }
    }

    /// deletes the files in the pending dir whose results were already downloaded
    private void cleanPendingDrives() {
        Context context = mModel.getContext();
        File prDir = context.getDir("pending", Context.MODE_PRIVATE);
        for (File pending : prDir.listFiles()) {
            // A pending file counts as done when the results dir holds a file of the same name,
            // e.g. pending d42.gz with results d42.gz present.
            File result = new File(getMMDrivesDir(), pending.getName());
            if (result.exists()) {
                // it's been downloaded, so it can be deleted
                pending.delete();
            }
        }
    }

    /// deletes files on trips that no longer exist
    private void cleanExpiredDrives() {
        for (File file : getMMDrivesDir().listFiles()) {
            // Example: d1234.gz (8 characters) is kept without any trip lookup, while d12345.gz
            // (9) is checked.
            if (file.getName().length() > 8) {
                String[] tok = file.getName().split("[.]");
                // split drops trailing empty strings, so a name made only of dots yields no
                // tokens.
                if (tok.length == 0) {
                    CLog.w(TAG, "cleanExpiredDrives: unexpected file " + file.getName());
                    continue;
                }
                // check if trip still exists:
                if (mModel.getTripManager().getTripState(tok[0]) == null) { // trip no longer exists
                    if (file.delete()) {
                        CLog.i(TAG, "Deleted expired trip result " + file.getName());
                    } else {
                        CLog.e(TAG, "Error deleting expired trip result " + file.getName(), null);
                    }
                }
            }
        }
    }

    /**
     * Turns each object key into a drive id by deleting every occurrence of the prefix and then of
     * .gz. For example, prefix u1/ and key u1/d42.gz give d42, mapped to that object's ETag. Keys
     * without .gz are logged and skipped, and a repeated id keeps the last ETag seen.
     */
    private void addHashes(String prefix, Map<String, String> hashes, List<S3ObjectSummary> objectSummaries) {
        String driveID;
        for (S3ObjectSummary summary : objectSummaries) {
            String fname = summary.getKey();
            String hash = summary.getETag();
            driveID = fname.replace(prefix, "");
            if (driveID.contains(".gz")) {
                driveID = driveID.replace(".gz", "");
                hashes.put(driveID, hash);
            } else {
                CLog.w(TAG, "addHashes: unexpected file " + driveID);
            }
        }
    }

    /// returns the ETag of every drive's downloadable file in the format drive_id->hash
    /// the hashes are used to determine if the file has changed.
    private Map<String, String> getDirectoryListing(String userSecret, AmazonS3Client client) {
        try {
            // An empty prefix gives an empty map, not null; null is kept for failures, which sync
            // reports as NETWORK_FAILURE.
            Map<String, String> rval = new HashMap<>();
            // Check mobileresults
            String prefix = userSecret + "/";
            // A listing call returns one page; the loop below asks for the next batch while the
            // listing is truncated, so every object under the prefix is seen.
            ObjectListing objectListing = client.listObjects(getResultsBucketName(), prefix);

            addHashes(prefix, rval, objectListing.getObjectSummaries());
            while (objectListing.isTruncated()) {
                objectListing = client.listNextBatchOfObjects(objectListing);
                addHashes(prefix, rval, objectListing.getObjectSummaries());
            }

            return rval;
        } catch (AmazonServiceException e) {
            CLog.e(TAG, "getDirectoryListing service failure", e);
        } catch (AmazonClientException e) {
            CLog.w(TAG, "getDirectoryListing client failure " + e.getMessage());
            // Unlike the other failures, a client-side failure also clears the stored tokens; all
            // three paths end by returning null.
            AwsTokens.set(null);
        } catch (Exception e) {
            CLog.e(TAG, "getDirectoryListing", e);
        }
        return null;
    }

    /// returns the drive id's of all the processed drives that need downloading
    private List<String> getProcessedDrivesNeedingDownload() {
        // Stays null unless a row matches, so callers read null as nothing to download; a query
        // error returns null or the ids read before it.
        List<String> driveIDs = null;

        SQLiteDatabase db = getDb();
        // A null hash marks a drive not yet fetched or invalidated by nullOnHashMismatch; rows
        // holding MISSING or an ETag are excluded.
        String selection = "hide=0 and state=0 and tag_only=0 and hash is null";
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "trips",                    // The table to query
                    DRIVE_ID_PROJECTION,        // The columns to return
                    selection,                  // The columns for the WHERE clause
                    selectionArgs,              // The values for the WHERE clause
                    groupBy,                    // don't group the rows
                    having,                     // don't filter by row groups
                    orderBy                     // The sort order
            );

            while (cursor.moveToNext()) {
                String driveID = cursor.getString(0);
                if (driveIDs == null) {
                    driveIDs = new ArrayList<>();
                }
                driveIDs.add(driveID);
            }
        } catch (Exception e) {
            CLog.e(TAG, "getProcessedDrivesNeedingDownload " + e.getMessage(), null);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return driveIDs;
    }

    /// returns the results bucket name based on the aws token.
    private String getResultsBucketName() {
        // Example: a token abc gives cmt-abc-mobile-results; the same bucket name is used for the
        // listing and for each download.
        String tok = InternalConfiguration.get(mModel.getContext()).getAwsToken();
        return "cmt-" + tok + "-mobile-results";
    }

    /// when an MM file in S3 has changed, set the hash to null so it will be re-downloaded
    private void nullOnHashMismatch(Map<String, String> remoteListing) {
        // Walks every trips row; rows with no stored hash, or whose drive is absent from the
        // listing, are left unchanged. A row marked MISSING whose file now appears remotely
        // differs from the ETag, so it is cleared and downloaded in this same sync.
        SQLiteDatabase db = getDb();
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "trips",                    // The table to query
                    DRIVE_ID_PROJECTION,        // The columns to return
                    selection,                  // The columns for the WHERE clause
                    selectionArgs,              // The values for the WHERE clause
                    groupBy,                    // don't group the rows
                    having,                     // don't filter by row groups
                    orderBy                     // The sort order
            );

            while (cursor.moveToNext()) {
                String driveID = cursor.getString(0);
                String hash = cursor.getString(1);
                if (hash != null) {
                    if (remoteListing.containsKey(driveID)) {
                        String actualHash = remoteListing.get(driveID);
                        if (!hash.equals(actualHash)) {
                            CLog.i(TAG, "mobile results changed for " + driveID);
                            // Clearing the hash lets the row match the null-hash condition of
                            // getProcessedDrivesNeedingDownload, which sync calls right after
                            // this.
                            setHash(driveID, null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            CLog.e(TAG, "nullOnHashMismatch " + e.getMessage(), null);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /// if hash is null, the driveID's file needs to be downloaded
    private void setHash(String driveID, String hash) {
        // putNull stores SQL NULL rather than a string, which is what the hash is null selection
        // tests for. Failures are only logged, and a drive_id with no row updates nothing.
        try {
            ContentValues values = new ContentValues();
            if (hash == null) {
                values.putNull("hash");
            } else {
                values.put("hash", hash);
            }
            synchronized (mSync) {
                getDb().update("trips",
                        values,
                        "drive_id = ?",
                        new String[]{driveID});
            }
        } catch (Exception e) {
            CLog.e(TAG, "Failed to update file hash: " + driveID + " hash=" + hash, e);
        }
    }

    /**
     * Reports SUCCESS unless the update throws, LOCAL_FAILURE otherwise; fetchAndUpsertOneFile
     * moves the file only after SUCCESS.
     */
    private NetworkResultStatus upsertHash(String driveID, String hash) {
        try {
            ContentValues values = new ContentValues();
            values.put("hash", hash);
            synchronized (mSync) {
                getDb().update("trips",
                        values,
                        "drive_id = ?",
                        new String[]{driveID});
            }
            return NetworkResultStatus.SUCCESS;
        } catch (Exception e) {
            CLog.e(TAG, "Failed to insert/update file hash", e);
            return NetworkResultStatus.LOCAL_FAILURE;
        }
    }

    private NetworkResultStatus fetchAndUpsertOneFile(String userSecret, String driveID, AmazonS3Client client) {
        boolean downloaded = true;
        String hash = null;

        // A random temp name keeps a partial download from landing in the results dir; the file
        // gets its driveID.gz name only after the hash is stored.
        String uuid = UUID.randomUUID().toString();
        File file = new File(getDownloadsDir(), uuid + ".gz");
        try {
            GetObjectRequest rq = new GetObjectRequest(getResultsBucketName(), userSecret + "/" + driveID + ".gz", null);
            // Writes the object body to the temp file and returns its metadata; the ETag kept here
            // is what nullOnHashMismatch later compares with the listing.
            ObjectMetadata objectMetadata = client.getObject(rq, file);
            if (objectMetadata == null) {
                downloaded = false;
            } else {
                hash = objectMetadata.getETag();
                mRunningFileCount++;
            }
        } catch (AmazonS3Exception e) {
            // AmazonS3Exception is a subclass of AmazonServiceException, so it has to be caught
            // first. Codes 400 and 403 return CREDENTIALS_EXPIRED at once, and any other status
            // code ends as NETWORK_FAILURE.
            downloaded = false;
            int code = e.getStatusCode();
            if (code == 403 || code == 400) { // credentials expired
                return NetworkResultStatus.CREDENTIALS_EXPIRED;
            }
        } catch (AmazonServiceException e) {
            downloaded = false;
            CLog.e(TAG, "getObject service failure", e);
        } catch (AmazonClientException e) {
            downloaded = false;
            CLog.w(TAG, "getObject client failure " + e.getMessage());
        } catch (Exception e) {
            downloaded = false;
            CLog.e(TAG, "getObject failure", e);
        }

        // Other failures end here with no hash stored, so the drive stays pending for the next
        // sync.
        if (!downloaded) {
            return NetworkResultStatus.NETWORK_FAILURE;
        }
        // update DB, then move the downloaded file into the results dir
        NetworkResultStatus retval = upsertHash(driveID, hash);

        if (retval == NetworkResultStatus.SUCCESS) {
            // Locks on the cached results-dir File, the same object on every call once set, so
            // moves made by this method run one at a time.
            synchronized (getMMDrivesDir()) {
                // The hash is already stored when the move runs. A failed move clears it again, so
                // the drive is downloaded again, and returns LOCAL_FAILURE; the temp file stays
                // in the downloads dir until the cleanup thread empties it.
                if (!file.renameTo(new File(getMMDrivesDir(), driveID + ".gz"))) {
                    CLog.e(TAG, "Failed to move downloaded driveID=" + driveID, null);
                    setHash(driveID, null);
                    return NetworkResultStatus.LOCAL_FAILURE;
                }
            }
        }
        return retval;
    }

    /// requires database
    private NetworkResult sync() {
        // Runs on the caller's thread and does the network and database work in order: tokens,
        // client, user secret, listing, hash check, downloads.
        AwsTokens awsTokens = AwsTokens.get();
        if (awsTokens == null) {
            CLog.e(TAG, "No tokens", null);
            return new NetworkResult(NetworkResultStatus.CLIENT_ERROR);
        }
        BasicSessionCredentials sessionCredentials = new BasicSessionCredentials(awsTokens.accessKey, awsTokens.secretKey, awsTokens.sessionToken);
        AmazonS3Client client = new AmazonS3Client(sessionCredentials);
        client.setEndpoint(InternalConfiguration.get(mModel.getContext()).getS3Endpoint());
        // Path-style access puts the bucket name in the request path instead of the host name,
        // under the configured endpoint.
        client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());

        String userSecret = SdkSecretsProvider.getInstance(mModel.getContext()).getUserSecret();
        if (userSecret == null) {
            CLog.w(TAG, "Cannot uploadAndDeleteOneFile without valid userID");
            return new NetworkResult(NetworkResultStatus.CLIENT_ERROR);
        }

        int credExpireFailures = 0;
        int networkFailures = 0;
        mRunningFileCount = 0;
        // Ends up holding the status of the last drive fetched, or NO_ACTION when every pending
        // drive was missing from the listing.
        NetworkResultStatus run_status = NetworkResultStatus.NO_ACTION;

        Map<String, String> mobileResults = getDirectoryListing(userSecret, client);
        if (mobileResults == null) {
            return new NetworkResult(NetworkResultStatus.NETWORK_FAILURE, mRunningFileCount, 0L);
        }
        // Must run before the pending query so drives whose remote file changed are downloaded in
        // this same pass.
        nullOnHashMismatch(mobileResults);
        List<String> driveIDs = getProcessedDrivesNeedingDownload();

        if (driveIDs == null) {
            return new NetworkResult(NetworkResultStatus.NO_ACTION, mRunningFileCount, 0L);
        }

        // Each run tries the pending drives in a random order.
        Collections.shuffle(driveIDs);
        MapDataReader mapDataReader = new MapDataReader(mModel.getContext());
        for (String driveID : driveIDs) {

            if (mobileResults != null && mobileResults.containsKey(driveID)) {
                run_status = fetchAndUpsertOneFile(userSecret, driveID, client);
                if (run_status == NetworkResultStatus.CREDENTIALS_EXPIRED) {
                    credExpireFailures++;
                }
                if (run_status == NetworkResultStatus.NETWORK_FAILURE) {
                    networkFailures++;
                }
                // Called after every fetch attempt, whatever status it returned.
                mModel.getTripManager().putPolylineEncoding(driveID, mapDataReader, true);
            } else {
                // MISSING is non-null, so the drive drops out of later pending queries until
                // nullOnHashMismatch sees a remote ETag for it.
                setHash(driveID, "MISSING");
            }
        }
        CLog.i(TAG, "trips=" + driveIDs.size() +
                " success=" + mRunningFileCount +
                " credFail=" + credExpireFailures +
                " netFail=" + networkFailures);
        // Example: 3 pending drives that all hit 403 give credFail=3, equal to the list size, so
        // the run reports NETWORK_FAILURE; with 1 of 3 failing, the last drive's status is kept.
        if (credExpireFailures > 0) {
            if (credExpireFailures == driveIDs.size()) {
                run_status = NetworkResultStatus.NETWORK_FAILURE; // every download failed on expired credentials
            }
        }
        return new NetworkResult(run_status, mRunningFileCount, 0L);
    }

    private File getMMDrivesDir() {
        // Created on first use under this object's monitor; getDir makes the directory if needed,
        // and the same File is returned afterwards.
        synchronized (this) {
            if (_mMMDrivesDir == null) {
                _mMMDrivesDir = getModel().getContext().getDir("results", Context.MODE_PRIVATE);
            }
            return _mMMDrivesDir;
        }
    }

    private File getDownloadsDir() {
        synchronized (this) {
            if (_mDownloadsDir == null) {
                _mDownloadsDir = getModel().getContext().getDir(DOWNLOADS_DIR_NAME, Context.MODE_PRIVATE);
            }
            return _mDownloadsDir;
        }
    }

    private SQLiteDatabase getDb() {
        // Fetched from TripManagerDb on each call; every trips read and write in this class goes
        // through it.
        return TripManagerDb.getDb(getModel().getContext());
    }

    private void dump() {
        SQLiteDatabase db = getDb();
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "trips",
                    DRIVE_ID_PROJECTION,
                    selection,
                    selectionArgs,
                    groupBy,
                    having,
                    orderBy
            );

            while (cursor.moveToNext()) {
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public S3DownloadManager(Model model, Object sync) {
        super(model);
        mSync = sync;
    }

    /**
     * True only when downloads are enabled and the pending query returns a list, which means at
     * least one matching row exists.
     */
    public boolean isS3DownloadRequired() {
        if (InternalConfiguration.get(mModel.getContext()).isS3DownloadEnabled()) {
            if (getProcessedDrivesNeedingDownload() != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleanup does file I/O, so it runs on a new thread instead of the caller's.
        new Thread(new CleanTripFilesThread()).start();
    }

    @Subscribe
    public void onAuthStateChange(AuthStateChange authStateChange) {
        if (authStateChange == AuthStateChange.DEREGISTERED) {
            FileUtils.cleanDir(TAG, getMMDrivesDir());
        }
    }

    public void refresh() {
        // When disabled, listeners still receive TripListChange.REMOTE, without any download.
        if (!InternalConfiguration.get(mModel.getContext()).isS3DownloadEnabled()) {
            CLog.di(TAG, "refresh", "S3 Downloads disabled");
            BusProvider.BUS.post(TripListChange.REMOTE);
            return;
        }

        // The sync result is not used; the change event depends only on whether the user is still
        // authenticated after sync returns.
        sync();
        if (!mModel.isAuthenticated()) {
            CLog.w(TAG, "User logged out while we were downloading");
        } else {
            BusProvider.BUS.post(TripListChange.REMOTE);
        }
    }
}
