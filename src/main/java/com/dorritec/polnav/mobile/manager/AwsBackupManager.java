/*
 * Backs up and restores per-account data in an S3 bucket and keeps local backup metadata rows in
 * step with it. Credentials are set first, from a JSON token through applyAwsToken or directly;
 * checkBucketExists then builds the S3 client from them. downloadBackupData and uploadBackup use
 * that stored client and the stored CloudBackup account, so both must exist before either transfer
 * runs. Each transfer first copies the object under the old key to the new key when only the old
 * one exists, then reads or writes the new key. Network work runs on AsyncTask background threads,
 * and BackupCallback results are delivered on those threads.
 */
package com.dorritec.polnav.mobile.manager;

import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.dorritec.polnav.mobile.dao.BackupMetaData;
import com.dorritec.polnav.mobile.dao.BackupMetaDataDao;
import com.dorritec.polnav.mobile.member.cloud.CloudBackup;

import de.greenrobot.dao.AbstractDao;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AwsBackupManager {
    private static final String BACKUP_LOG_TAG = "PSTCloudBackupMgr";
    public static final String CHECK_TOKEN_ACTION = "CheckAWSToken";
    public static final String DOWNLOAD_OK_ACTION = "AWSDownloadOK";
    public static final String GET_TOKEN_ACTION = "GetAWSToken";
    public static final String LAST_BACKUP_TIME_KEY = "lastBackupTime";
    public static final String UPLOAD_OK_ACTION = "AWSUploadOK";
    /**
     * Shared instance, created by the first getInstance call.
     */
    private static AwsBackupManager uniqueInstance;
    private static final String TOOLS_LOG_TAG = "AWSTools";

    private CloudBackup account;
    /**
     * Bucket holding every key read, written or copied here.
     */
    private final String bucketName = "polnav"; // AWS bucket
    /**
     * Null until the first checkBucketExists call and replaced on each later one, so transfers
     * depend on that call having run.
     */
    private AmazonS3Client s3Client;
    /**
     * Null until setSessionCredentials or applyAwsToken runs; the value is read only when
     * checkBucketExists builds a client, so new credentials need another check call to take
     * effect.
     */
    private BasicSessionCredentials sessionCredentials;

    /**
     * Receives a single true/false outcome; every caller in this class invokes it from a
     * background thread, so UI work must be posted back by the receiver.
     */
    public interface BackupCallback {
        void onResult(boolean data);
    }

    public static AwsBackupManager getInstance() {
        if (uniqueInstance == null) {
            uniqueInstance = new AwsBackupManager();
        }
        return uniqueInstance;
    }

    private AwsBackupManager() {
        this.sessionCredentials = null;
    }

    AmazonS3Client readS3Client() {
        return this.s3Client;
    }

    void writeS3Client(AmazonS3Client s3Client) {
        this.s3Client = s3Client;
    }

    CloudBackup readAccount() {
        return this.account;
    }

    public void checkBucketExists(final BackupCallback callback) {
        new AsyncTask<BackupCallback, Integer, Void>() {
            @Override
            protected Void doInBackground(BackupCallback... params) {
                boolean exists = false;
                boolean failed = false;
                // A fresh client is built on every check from the credentials held at this moment,
                // fixed to the AP_NORTHEAST_1 region.
                AwsBackupManager.this.writeS3Client(new AmazonS3Client(AwsBackupManager.this.getSessionCredentials(), Region.getRegion(Regions.AP_NORTHEAST_1)));
                // the system property "polnav.s3.endpoint" points the client at a store on this machine (path-style)
                if (System.getProperty("polnav.s3.endpoint") != null) {
                    readS3Client().setEndpoint(System.getProperty("polnav.s3.endpoint"));
                    readS3Client().setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
                }

                // S3 service errors become a false result below; any other failure also reports
                // false but is then rethrown, so the task itself fails.
                try {
                    try {
                        exists = AwsBackupManager.this.readS3Client().doesBucketExist(bucketName);
                    } catch (AmazonS3Exception s3Exception) {
                        s3Exception.printStackTrace();
                        failed = true;
                    }
                } catch (Throwable throwable) {
                    callback.onResult(false);
                    throw throwable;
                }
                // a failed check reports false before returning
                if (failed) {
                    callback.onResult(false);
                    return null;
                }
                callback.onResult(exists);
                return null;
            }
        }.execute(callback);
    }

    // copies the backup stored under the old key to the new key when only the old one exists
    private void copyBackupIfMissing(String name, String oldPrefix, String newPrefix) {
        // Worked example: old prefix "old", name "fav", new prefix "bk" and account category
        // "dev1" give old key "old_dev1" and new key "bk_fav_dev1".
        String oldKey = oldPrefix + '_' + this.readAccount().getCategory();
        String newKey = newPrefix + '_' + name + '_' + this.readAccount().getCategory();

        try {

            // When the new key can already be fetched, its stream is closed and nothing is copied;
            // an S3 error here, such as a missing key, is logged and the old key is tried next.
            S3Object object = this.readS3Client().getObject(
                    new GetObjectRequest(this.bucketName, newKey));
            if (object != null) {
                closeQuietly(object);
                return;
            }
        } catch (AmazonS3Exception s3error) {
            Log.e("AWSTools", "doInBackground: " + s3error.toString());
        }

        try {

            // If the old key can't be fetched there is nothing to copy, so the method returns.
            S3Object object = this.readS3Client().getObject(
                    new GetObjectRequest(this.bucketName, oldKey));
            if (object == null) {
                return;
            }
            closeQuietly(object);
        } catch (AmazonS3Exception s3error) {
            Log.e("AWSTools", "doInBackground: " + s3error.toString());
            return;
        }

        // Errors from copyObject are not caught here and propagate to the calling task.
        this.readS3Client().copyObject(this.bucketName, oldKey, this.bucketName, newKey);
    }

    /**
     * Closes the object's content stream; an IOException while closing is only logged.
     */
    private static void closeQuietly(S3Object object) {
        try {
            object.getObjectContent().close();
        } catch (IOException e) {
            Log.e(TOOLS_LOG_TAG, "close: " + e.toString());
        }
    }

    /**
     * Acts only when a member id is set, and needs getMemberId to be non-null because equals is
     * called on it; the metadata row whose name matches is flagged complete and compressed, and
     * with no matching row nothing changes.
     */
    public void markBackupComplete(String name) {
        if (!CloudMemberManager.getInstance().getMemberId().equals("")) {
            BackupMetaData where = (BackupMetaData) DatabaseManager.getInstance().getBackupMetaDataDao().queryBuilder().where(BackupMetaDataDao.Properties.name.eq(name)).unique();

            if (where != null) {
                where.setComplete(Boolean.valueOf(true));
                where.setCompressed(Boolean.valueOf(true));
                DatabaseManager.getInstance().getBackupMetaDataDao().update(where);
            }
        }
    }

    public void downloadBackupData(final String name, final String oldPrefix, final String category,
                                   final BackupCallback callback) {
        new AsyncTask<BackupCallback, Integer, Void>() {
            @Override
            protected Void doInBackground(BackupCallback... params) {
                AwsBackupManager.this.copyBackupIfMissing(name, oldPrefix, category);
                // Same key shape as in uploadBackup, for example "bk_fav_dev1"; category is passed
                // to copyBackupIfMissing as its new prefix, so this key equals the newKey built
                // there.
                String key = category + '_' + name + '_' + readAccount().getCategory();
                try {
                    S3Object object = AwsBackupManager.this.readS3Client().getObject(
                            new GetObjectRequest(bucketName, key));
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(object.getObjectContent(), "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    String lineStr;
                    // Lines are joined without separators, which the JSON parse does not depend
                    // on.
                    while ((lineStr = reader.readLine()) != null) {
                        response.append(lineStr);
                    }
                    JSONArray remoteObject = new JSONArray(response.toString());
                    // Records are saved before the callback fires, even for an empty array, so the
                    // receiver sees stored data.
                    readAccount().saveRecords(remoteObject);
                    // Reports true only when the array has entries. On a parse, network or read
                    // error it reports false.
                    callback.onResult(remoteObject.length() > 0 ? true : false);
                } catch (JSONException parseE) {
                    parseE.printStackTrace();
                    callback.onResult(false);
                } catch (AmazonClientException s3Exception) {
                    s3Exception.printStackTrace();
                    callback.onResult(false);
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                    callback.onResult(false);
                }
                return null;
            }
        }.execute(callback);
    }

    public CloudBackup getAccount() {
        return account;
    }

    public BasicSessionCredentials getSessionCredentials() {
        return this.sessionCredentials;
    }

    /**
     * Looks up the row whose name equals the account category; when none exists it inserts a row
     * with deviceId set to that category, both flags true and date and file name null. The account
     * must already be set.
     */
    public void createBackupMetaIfAbsent() {

        AbstractDao daoSession = DatabaseManager.getInstance().getBackupMetaDataDao();
        BackupMetaData db = (BackupMetaData) daoSession.queryBuilder().where(BackupMetaDataDao.Properties.name.eq(account.getCategory())).unique();
        if (db == null) {

            db = new BackupMetaData();
            db.setDeviceId(this.account.getCategory());
            db.setComplete(Boolean.valueOf(true));
            db.setCompressed(Boolean.valueOf(true));
            db.setBackupDate(null);
            db.setFileName(null);
            daoSession.insertOrReplace(db);
        }
    }

    public void setAccount(CloudBackup account) {
        this.account = account;
    }

    public void setSessionCredentials(String accessKey, String secretKey, String sessionToken) {
        this.sessionCredentials = new BasicSessionCredentials(accessKey, secretKey, sessionToken);
    }

    /**
     * A null argument does nothing, and a missing or non-object "AWStoken" is only logged, leaving
     * the credentials unchanged. If any of the three string fields is absent, getString throws
     * JSONException to the caller before the credentials are replaced.
     */
    public void applyAwsToken(JSONObject json) throws JSONException {
        if (json == null) {
            return;
        }
        if (!json.has("AWStoken") || json.optJSONObject("AWStoken") == null) {
            Log.e(BACKUP_LOG_TAG, "error state: AWS Token is missing");
        } else {
            JSONObject awsToken = json.getJSONObject("AWStoken");
            this.setSessionCredentials(awsToken.getString("accessKey"),
                    awsToken.getString("secretKey"), awsToken.getString("sessionToken"));
        }
    }

    /**
     * The data argument is used as the name part of the key; the body comes from the account's
     * openStream with empty metadata, and transfer progress events go to the given listener. Only
     * AmazonS3Exception is caught, so other client errors end the task.
     */
    public void uploadBackup(final String data, final String oldPrefix, final String category, final ProgressListener callback) {
        new AsyncTask<ProgressListener, Void, Void>() {
            @Override
            protected Void doInBackground(ProgressListener... params) {
                AwsBackupManager.this.copyBackupIfMissing(data, oldPrefix, category);
                try {
                    // Example: category "bk", data "fav" and account category "dev1" upload to
                    // "bk_fav_dev1".
                    String key = category + '_' + data + '_' + readAccount().getCategory();
                    PutObjectRequest request = new PutObjectRequest(bucketName, key,
                            readAccount().openStream(), new ObjectMetadata());
                    request.setGeneralProgressListener(callback);
                    readS3Client().putObject(request);
                } catch (AmazonS3Exception s3Exception) {
                    // upload errors are ignored
                }
                return null;
            }
        }.execute(callback);
    }
}
