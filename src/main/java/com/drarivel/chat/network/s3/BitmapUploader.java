/*
 * Uploads one Bitmap to S3 as a publicly readable JPEG and reports the object key and URL. start
 * creates a dedicated HandlerThread that fetches temporary credentials through AwsTokenService and
 * then runs UploadTask. The task downsizes the image to about 102,400 pixels and builds the object
 * key from the path prefix, a year/month folder and a name from ObjectNames. It then puts the
 * object, making up to two attempts and refetching the token after each failure. Results reach the
 * UploadListener on the main thread, and either outcome calls stop, which ends the worker thread,
 * so each instance serves a single upload.
 */
package com.drarivel.chat.network.s3;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GroupGrantee;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.Permission;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.util.Md5Utils;
import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 上传 Bitmap 到S3
 * <p>
 * 首先需要获取 Token，
 * <p>
 * 如果 Token 不存在或者已过期
 * 则去获取新的 Token。
 * <p>
 */
public class BitmapUploader {

    /**
     * Log tag for the NullPointerException report in the retry loop.
     */
    private static final String LOG_TAG = "d";

    /**
     * 日期目录格式
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy/MM", Locale.US);
    /**
     * Reused for every upload; its time is reset just before the folder name is formatted.
     */
    private Date date = new Date();

    private UploadListener listener;
    /**
     * Concatenated directly in front of the year/month folder with no separator added. An empty
     * value fails the upload.
     */
    private String pathPrefix; // 文件存储路径
    private Bitmap bitmap;

    /**
     * Written by fetchToken on the worker thread and read by UploadTask on the same thread.
     */
    private AwsTokenInfo tokenInfo;
    /**
     * Non-null once started. start uses it to reject a second call, and stop dereferences it.
     */
    private Handler handler;


    public BitmapUploader(Bitmap bitmap, String absolutePath) {
        pathPrefix = absolutePath;
        this.bitmap = bitmap;
    }

    /**
     * Posts to the main looper so the listener runs on the UI thread. stop runs right away on the
     * worker thread, after the post is queued.
     */
    private void notifySuccess(final String key, final String url) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onUploadSucceeded(key, url);
                }
            });
        }
        stop();
    }

    private void fetchToken() {
        try {
            AwsTokenService awsTokenService = RetrofitClient.createService(AwsTokenService.class);
            // Runs synchronously, so it must stay on the worker thread. A non-success reply gives
            // a null body and clears tokenInfo. An IOException leaves the previous token in place.
            tokenInfo = awsTokenService.getS3SessionToken().execute().body();
            if (tokenInfo != null) {
                // Decrypting fills the credential fields. Without it every getter returns null and
                // the upload fails its bucket check.
                if (tokenInfo.result!=null)
                    tokenInfo.parseResult();
            }
        } catch (IOException unused) {
        }
    }

    private void notifyFailure() {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onUploadFailed();
                }
            });
        }
        stop();
    }

    public void start() {
        if (handler != null) {
            throw new IllegalStateException("can not start UploadBitmapToS3 twice");
        }

        HandlerThread handlerThread = new HandlerThread("UploadBitmapToS3");
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                fetchToken();
                // Posted behind the token fetch on the same looper, so the task always runs after
                // it.
                handler.post(new UploadTask(bitmap));
            }
        });
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    public void stop() {
        // Drops queued work and lets the looper finish the current message, so the thread ends
        // once the running task returns.
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quitSafely();
    }

    public interface UploadListener {
        void onUploadFailed();

        void onUploadSucceeded(String key, String url);
    }

    private class UploadTask implements Runnable {
        private Bitmap sourceBitmap;

        UploadTask(Bitmap sourceBitmap) {
            this.sourceBitmap = sourceBitmap;
        }

        @Override
        public void run() {

            // isInExpiredTime is true while the token is still valid, so this refetches only when
            // there is no token or it has lapsed.
            if (tokenInfo == null || !tokenInfo.isInExpiredTime()) {
                fetchToken();
            }

            // A missing bitmap, an empty path prefix, or a token without a bucket name ends in
            // onUploadFailed.
            if (sourceBitmap == null || TextUtils.isEmpty(pathPrefix) || tokenInfo == null || tokenInfo.getBucketName() == null) {
                notifyFailure();
                return;
            }

            // 压缩
            int picSize = (int) Math.sqrt(1024 * 100 / (sourceBitmap.getWidth() * 1.0f / sourceBitmap.getHeight()));
            // picSize is the target height. For a 1000×500 bitmap the aspect is 2.0, 102400 / 2.0
            // = 51200, and its square root truncates to 226. The scale is then 226 / 500 = 0.452,
            // giving about 452×226, close to 102,400 pixels. Small images are scaled up the same
            // way.
            float scale = picSize * 1.0f / sourceBitmap.getHeight();

            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            // Creates a new scaled bitmap and points sourceBitmap at it; the bitmap passed in is
            // not recycled here.
            sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, false);


            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(sourceBitmap.getByteCount());
            // Quality 100 keeps JPEG compression light, so the byte size depends mainly on the
            // pixel count set above.
            sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            byte[] byteData = byteArrayOutputStream.toByteArray();
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteData);

            // 发布公有权限
            AccessControlList accessControlList = new AccessControlList();
            // Grants read access to all users, so the returned URL works without credentials.
            accessControlList.grantPermission(GroupGrantee.AllUsers, Permission.Read);

            ObjectMetadata objectMetadata = new ObjectMetadata();
            objectMetadata.setContentLength(byteData.length);
            objectMetadata.setContentType("image/jpeg");
            // Lets caches hold the image for 864000 seconds, which is ten days.
            objectMetadata.setCacheControl("max-age=864000");
            try {
                // Sends the Base64 MD5 of the exact bytes, so S3 rejects the object if the body
                // arrives altered.
                objectMetadata.setContentMD5(Md5Utils.md5AsBase64(byteData));
            } catch (Exception e) {
                throw new AmazonClientException("Unable to calculate MD5 hash: " + e.getMessage(), e);
            }

            date.setTime(System.currentTimeMillis());
            String formattedDate = dateFormat.format(date);
            String objectName = ObjectNames.fromBytes(byteData);
            String fileName = objectName + ".jpg";
            // With pathPrefix "avatar/", the path is "avatar/" plus the year/month folder, "/",
            // the name and ".jpg". The production bucket name is then prepended to form the key.
            String pathWithoutBucket = pathPrefix + formattedDate + "/" + fileName;

            String key = tokenInfo.getBucketProductionName() + pathWithoutBucket;
            if (!TextUtils.isEmpty(tokenInfo.getBucketName())) {
                PutObjectRequest putObjectRequest = new PutObjectRequest(tokenInfo.getBucketName(), key, byteArrayInputStream, objectMetadata);
                putObjectRequest.withAccessControlList(accessControlList);
                int retryCount = 0;
                Exception exception = null;
                try {
                    boolean success = false;

                    // Two attempts at most. Each attempt builds a new client from the current
                    // tokenInfo, so credentials refreshed in a catch block are used on the retry.
                    while (retryCount < 2) {
                        try {
                            BasicSessionCredentials credentials = new BasicSessionCredentials(tokenInfo.getAccessKey(), tokenInfo.getSecretAccessKey(), tokenInfo.getSessionToken());
                            ClientConfiguration clientConfig = new ClientConfiguration();
                            clientConfig.setProtocol(Protocol.HTTPS);
                            AmazonS3Client s3Client = new AmazonS3Client(credentials, clientConfig);
                            s3Client.putObject(putObjectRequest);
                            success = true;
                            break;
                        } catch (AmazonS3Exception e) {
                            exception = e;
                            // An S3 error is handled as a stale or rejected token: a new token is
                            // fetched before the next attempt.
                            fetchToken();
                            retryCount++;
                        } catch (NullPointerException e) {
                            exception = e;
                            Logger.logException(LOG_TAG, "NullPointerException occur while upload frame", e);
                            fetchToken();
                            retryCount++;
                        }
                    }

                    if (success) {
                        // The URL joins urlPrefix, the bucket name and the key with slashes.
                        String url = tokenInfo.getUrlPrefix() + "/" + tokenInfo.getBucketName() + "/" + key;
                        notifySuccess(key, url);
                        return;
                    } else {
                        StringWriter stringWriter = new StringWriter();
                        PrintWriter printWriter = new PrintWriter(stringWriter);
                        printWriter.println("retryCount = " + retryCount + ", key = " + key + ", bitmapSize = " + sourceBitmap.getByteCount());
                        exception.printStackTrace(printWriter);
                        notifyFailure();
                        return;
                    }
                } catch (AmazonClientException e) {
                    StringWriter stringWriter = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(stringWriter);
                    printWriter.println("retryCount = " + retryCount + ", key = " + key + ", bitmapSize = " + sourceBitmap.getByteCount());
                    e.printStackTrace(printWriter);
                }

                notifyFailure();
                return;
            }
            // Reached when the bucket name is empty; the earlier check only caught null.
            notifyFailure();
        }
    }

}
