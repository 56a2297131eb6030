/*
 * Downloads a list of files from OSS and writes each to its configured folder, reporting begin,
 * progress, finish and failure to one listener. processDownloadLogic keeps only entries with a
 * file name, path and a URL that AnalyzeUtils can parse, then fetches a temporary token. On
 * success the rest runs on one background thread in onTokenComplete, which starts one asynchronous
 * get per file. Each completion increments finishSize or saveFailSize, and a callback that sees
 * their sum equal the list size reports the outcome. release cancels tasks still running.
 */
package com.rennorel.android.download;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.rennorel.android.BizApplication;
import com.rennorel.android.common.UpdateConfig;
import com.rennorel.android.core.CloudBasisModel;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.download.model.CloudTokenModel;
import com.rennorel.android.download.tool.AnalyzeUtils;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.log.AliLogManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 描述：下载普通文件管理类
 */
public class AppDownloadManager {

    private static final String TAG = "AppDownloadManager";

    /**
     * Updated from the OSS completion callbacks, hence atomic; their sum against the list size
     * marks when every download has ended.
     */
    private AtomicInteger finishSize;
    private AtomicInteger saveFailSize;
    private final List<UpdateConfig> resourceConfigList;

    /**
     * Handles of started downloads so release can cancel them; accessed under this manager's lock
     * and null after release.
     */
    private List<OSSAsyncTask> taskList;
    private AppDownloadLister listener;

    /**
     * One worker thread runs onTokenComplete, off the thread that delivers the token response.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    public AppDownloadManager(List<UpdateConfig> resourceConfigList) {
        taskList = Collections.synchronizedList(new ArrayList<>());
        this.resourceConfigList = resourceConfigList;
        finishSize = new AtomicInteger(0);
        saveFailSize = new AtomicInteger(0);
    }

    public void setListener(AppDownloadLister listener) {
        this.listener = listener;
    }

    public void processDownloadLogic() {
        // Null or empty input ends at once with onDownloadFinish(false), the same signal used when
        // no entry is downloadable.
        if (resourceConfigList == null || resourceConfigList.size() == 0) {
            if (listener != null) {
                listener.onDownloadFinish(false);
            }
            return;
        }
        List<CloudBasisModel> downLoadList = new ArrayList<>();
        for (UpdateConfig downloadAppInfoBeanConfig : resourceConfigList) {
            // Entries missing a file name, save path, app info or URL are skipped silently, as are
            // URLs for which AnalyzeUtils returns null.
            if (downloadAppInfoBeanConfig == null || TextUtils.isEmpty(downloadAppInfoBeanConfig.getFilename()) || TextUtils.isEmpty(downloadAppInfoBeanConfig.getPath())) {
                continue;
            }
            if (downloadAppInfoBeanConfig.getUpdateAppInfo() == null || TextUtils.isEmpty(downloadAppInfoBeanConfig.getUpdateAppInfo().appUrl)) {
                continue;
            }
            CloudBasisModel cloudBasisModel = AnalyzeUtils.analyzeUrl(downloadAppInfoBeanConfig.getUpdateAppInfo().appUrl);
            if (cloudBasisModel == null) {
                continue;
            }
            // The parsed model supplies endpoint, bucket and object key; the save location is
            // copied onto it so the completion callback can find it.
            cloudBasisModel.appSaveFileName = downloadAppInfoBeanConfig.getFilename();
            cloudBasisModel.appSavePath = downloadAppInfoBeanConfig.getPath();
            downLoadList.add(cloudBasisModel);
        }
        AliLogManager.loge(TAG, "共" + resourceConfigList.size() + "个资源,仍需要下载" + downLoadList.size() + "个");

        // With 3 configs of which 1 is incomplete, the log reports 3 and 2 and 2 files are
        // fetched; with none left the listener gets onDownloadFinish(false) and no token is
        // requested.
        if (downLoadList.size() <= 0) {
            if (listener != null) {
                listener.onDownloadFinish(false);
            }
            return;
        }
        if (listener != null) {
            listener.onDownloadBegin();
        }
        //1.获取临时授权token
        Map<String, String> fieldMap = BizCommonFieldMap.buildCommonFieldMap();
        // A failed token request reports onDownloadFailure with the throwable's text and starts no
        // download.
        BizRequest.getInstance().fetchCloudToken(fieldMap, new RequestListener<BaseModel<CloudTokenModel>>() {
            @Override
            public void onResponse(final BaseModel<CloudTokenModel> baseModel) {
                AliLogManager.loge(TAG, "fetchCloudToken onResponse");
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        onTokenComplete(baseModel,downLoadList);
                    }
                });
            }
            @Override
            public void onFailure(Throwable throwable) {
                AliLogManager.loge(TAG, "fetchCloudToken onFailure "+throwable.getMessage());
                if (listener != null) {
                    listener.onDownloadFailure(throwable.toString());
                }
            }
        });
    }

    private void onTokenComplete(BaseModel<CloudTokenModel> baseModel, List<CloudBasisModel> downLoadList){
        // The provider below builds an OSSFederationToken from these four fields on each call, so
        // every client built in the loop uses the same credentials.
        final CloudTokenModel cloudTokenModel = baseModel.data;
        //2.鉴权
        OSSAuthCredentialsProvider credentialsProvider = new OSSAuthCredentialsProvider("") {
            @Override
            public OSSFederationToken getFederationToken() throws ClientException {
                OSSFederationToken authToken = new OSSFederationToken(cloudTokenModel.accessKeyId, cloudTokenModel.accessKeySecret, cloudTokenModel.securityToken, cloudTokenModel.expiration);
                return authToken;
            }
        };
        //3.获取配置信息
        ClientConfiguration conf = new ClientConfiguration();
        // 15 s connection and socket timeouts apply to every client built below.
        conf.setConnectionTimeout(15 * 1000);
        conf.setSocketTimeout(15 * 1000);
        // Cleared under the same lock as release and the adds below, so handles from an earlier
        // run are dropped before new tasks are recorded.
        synchronized (this) {
            if (taskList != null) {
                taskList.clear();
            }
        }
        for (int i = 0; i < downLoadList.size(); i++) {
            final CloudBasisModel model = downLoadList.get(i);
            // A client is built per file because each model can name its own endpoint; all share
            // the provider and configuration.
            OSS oss = new OSSClient(BizApplication.getInstance(), model.endpoint, credentialsProvider, conf);
            GetObjectRequest get = new GetObjectRequest(model.bucket, model.filename);
            get.setCRC64(OSSRequest.CRC64Config.YES);
            get.setProgressListener(new OSSProgressCallback<GetObjectRequest>() {
                @Override
                public void onProgress(GetObjectRequest getObjectRequest, long currentSize, long totalSize){
                    // Percent of the current file only, e.g. 512 of 2048 bytes gives 25; values
                    // from different files reach the listener with no file marker.
                    int progress = (int) (100 * currentSize / totalSize);
                    if (listener != null) {
                        listener.onDownloadProgress(progress);
                    }
                }
            });
            OSSAsyncTask task = oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                    // 请求成功
                    AliLogManager.loge(TAG, request.getObjectKey() + "请求成功 ：" + finishSize.get());
                    InputStream inputStream = result.getObjectContent();
                    // Only "1" means the file was renamed into place; "2" or an exception's text
                    // both count as a save failure.
                    String saveResult = saveFile(inputStream, model.appSavePath, model.appSaveFileName);
                    if ("1".equals(saveResult)) {
                        finishSize.getAndIncrement();
                    } else {
                        saveFailSize.getAndIncrement();
                    }
                    AliLogManager.loge(TAG, "onSuccess finishSize == " + finishSize.get() + " allSize == " + downLoadList.size() + " saveFailSize == : " + saveFailSize.get() + " request : " + request.getObjectKey() + " saveResult : " + saveResult);
                    // With 3 files, 3 saved gives onDownloadFinish(true), while 2 saved and 1
                    // failed gives onDownloadFailure.
                    if (listener != null && ((finishSize.get() + saveFailSize.get()) == downLoadList.size())) {
                        if (finishSize.get() == downLoadList.size()) {
                            listener.onDownloadFinish(true);
                        }else {
                            listener.onDownloadFailure("部分文件保存失败");
                        }
                    }
                }
                @Override
                public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                    // errorTip joins the client exception text and then the service exception
                    // text.
                    String errorTip = "";
                    if (clientExcepion != null) {
                        // 本地异常如网络异常等
                        clientExcepion.printStackTrace();
                        errorTip = clientExcepion.toString();
                        AliLogManager.loge(TAG, "clientExcepion " + clientExcepion.toString());
                    }
                    if (serviceException != null) {
                        // 服务异常
                        Log.e("ErrorCode", serviceException.getErrorCode());
                        Log.e("RequestId", serviceException.getRequestId());
                        Log.e("HostId", serviceException.getHostId());
                        Log.e("RawMessage", serviceException.getRawMessage());
                        errorTip += serviceException.toString();
                        AliLogManager.loge(TAG, "serviceException " + serviceException.toString());
                    }
                    // A failed request also counts toward saveFailSize so the sum can still reach
                    // the list size; the text passed on is this request's error only.
                    saveFailSize.getAndIncrement();
                    AliLogManager.loge(TAG, "onFailure finishSize == " + finishSize.get() + " allSize == " + downLoadList.size() + " saveFailSize == : " + saveFailSize.get() + " request : " + request.getObjectKey());
                    if (listener != null && ((finishSize.get() + saveFailSize.get()) == downLoadList.size())) {
                        listener.onDownloadFailure(errorTip);
                    }
                }
            });
            // The handle is recorded after asyncGetObject returns; once release has set taskList
            // to null, handles are no longer kept.
            synchronized (AppDownloadManager.this) {
                if (taskList != null) {
                    taskList.add(task);
                }
            }
        }
    }

    /**
     * Writes to name.temp and renames to the final name only when the copy finished without an
     * exception, so a partial file never carries the final name. Returns "1" after a successful
     * rename, "2" when the copy succeeded but the temp file was missing or the rename failed,
     * otherwise the exception's text.
     */
    private String saveFile(InputStream is, String savePath, String saveFileName) {
        String resultCode = "0";
        OutputStream output = null;
        boolean renamed = false;
        final String tempFileName = saveFileName + ".temp";
        try {
            byte[] buffer = new byte[2048];
            int len;
            File dir = new File(savePath);
            if (!dir.exists()) {
                dir.mkdirs();// 创建文件夹
            }
            output = new FileOutputStream(dir.getPath() + File.separator + tempFileName);
            while ((len = is.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            resultCode = e.toString();
        } finally {
            // Both streams are closed whether or not copying failed; a close error is only printed
            // and leaves resultCode unchanged.
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Rename is attempted only when the copy loop ended without an exception.
            if ("0".equals(resultCode)) {
                File cf = new File(savePath + File.separator + tempFileName);
                if (cf.exists()) {
                    renamed = cf.renameTo(new File(savePath + File.separator + saveFileName));
                }
            }
        }
        if (!"0".equals(resultCode)) {
            return resultCode;
        }
        if (renamed) {
            return "1";
        }
        return "2";
    }

    /**
     * Cancels tasks not yet completed and sets taskList to null, after which onTokenComplete
     * neither clears nor records tasks; an empty list is left in place.
     */
    public synchronized void release() {
        if (taskList != null && taskList.size() > 0) {
            for (OSSAsyncTask oaTask : taskList) {
                if (!oaTask.isCompleted()) {
                    oaTask.cancel();
                }
            }
            taskList.clear();
            taskList = null;
        }
    }

    /**
     * onDownloadFinish(false) means nothing needed downloading, while true means every file was
     * saved.
     */
    public interface AppDownloadLister {
        void onDownloadBegin();

        void onDownloadProgress(int progress);

        void onDownloadFinish(boolean isNewDownload);

        void onDownloadFailure(String errorTip);
    }
}
