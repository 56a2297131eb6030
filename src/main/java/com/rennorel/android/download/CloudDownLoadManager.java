/*
 * Downloads a list of OSS object URLs into the app's download directory, skipping any whose file
 * already exists there. processDownloadLogic parses and filters the URLs, tells the listener that
 * work begins or is already done, then fetches a temporary token. The token response is handed to
 * a single-thread executor, which runs onTokenComplete to start one asynchronous GetObject per
 * remaining file. The completion callbacks share the finishSize and saveFailSize counters under
 * the manager's monitor and notify the listener when the two add up to the number of files.
 * release cancels unfinished tasks and drops the task list.
 */
package com.rennorel.android.download;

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
import com.rennorel.android.core.CacheManager;
import com.rennorel.android.core.CloudBasisModel;
import com.rennorel.android.core.FileManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.download.model.CloudTokenModel;
import com.rennorel.android.download.tool.AnalyzeUtils;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.log.AliLogManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Instances are built per URL list, and the callbacks report progress against that list's filtered
 * size.
 */
public class CloudDownLoadManager {

    private static final String TAG = "CloudDownLoadManager";

    /**
     * A null or empty list skips all network work and reports onDownLoadFinish(false).
     */
    private List<String> resourceUrlList;
    private CloudDownLoadListener listener;
    /**
     * Both counters start at zero in the constructor and are only ever incremented, by the OSS
     * completion callbacks.
     */
    private AtomicInteger finishSize;
    private AtomicInteger saveFailSize;
    /**
     * Synchronized list, but compound steps on it also lock the manager, because release sets it
     * to null and later adds must see that.
     */
    private List<OSSAsyncTask> taskList;
    /**
     * One worker thread, so the setup for successive token responses runs in submission order.
     */
    private ExecutorService executorService;

    public CloudDownLoadManager(final List<String> resourceUrlList){
        taskList = Collections.synchronizedList(new ArrayList<OSSAsyncTask>());
        executorService = Executors.newSingleThreadExecutor();
        this.resourceUrlList = resourceUrlList;
        finishSize = new AtomicInteger(0);
        saveFailSize = new AtomicInteger(0);
    }

    public void setListener(CloudDownLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called after setListener for the begin, finish or failure callbacks to be seen,
     * since each is skipped when the listener is null.
     */
    public void processDownloadLogic(){
        if(resourceUrlList != null && resourceUrlList.size() != 0){
            /* 过滤掉本地文件下载 */
            final List<CloudBasisModel> downLoadList = new ArrayList<>();
            for (String url: resourceUrlList) {
                // analyzeUrl returns null only for an empty URL, and such entries are dropped
                // here.
                CloudBasisModel cloudBasisModel = AnalyzeUtils.analyzeUrl(url);
                if(cloudBasisModel != null){
                    // The existence check uses the object key as a path under the download
                    // directory, so "dir/a.mp4" is looked up as a file in a "dir" subfolder.
                    String savePath = FileManager.getDownloadPath(BizApplication.getInstance()) + File.separator + cloudBasisModel.filename;
                    if(!FileManager.fileIsExists(savePath)){
                        downLoadList.add(cloudBasisModel);
                    }
                }
            }

            AliLogManager.loge(TAG,"共" + resourceUrlList.size() + "个资源,仍需要下载" + downLoadList.size() + "个");
            // For example, 3 URLs whose files all exist leave the list empty, so the listener gets
            // onDownLoadFinish(false) and no token is requested.
            if(downLoadList.size() <= 0){
                /* 所有的资源文件在本地都已存在  直接return */
                if(listener != null){
                    listener.onDownLoadFinish(false);
                }
                return;
            }else{
                if(listener != null){
                    listener.onDownLoadBegin();
                }
            }
            Map<String, String> fieldMap = BizCommonFieldMap.buildCommonFieldMap();
            // The token request is made only when at least one file is missing, after
            // onDownLoadBegin has been sent.
            BizRequest.getInstance().fetchCloudToken(fieldMap, new RequestListener<BaseModel<CloudTokenModel>>() {
                @Override
                public void onResponse(final BaseModel<CloudTokenModel> tokenBean) {
                    AliLogManager.loge(TAG,"fetchCloudToken onResponse");

                    // Moves client creation and request submission onto the manager's own worker
                    // thread instead of running them inside the token callback.
                    executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            onTokenComplete(tokenBean,downLoadList);
                        }
                    });
                }

                @Override
                public void onFailure(Throwable throwable) {
                    // No download was started, so this is the only terminal callback for this run.
                    AliLogManager.loge(TAG,"fetchCloudToken onFailure " + throwable.getMessage());
                    if (listener != null) {
                        listener.onDownLoadFailure();
                    }
                }
            });
        }else{
            if(listener != null){
                listener.onDownLoadFinish(false);
            }
        }
    }

    /**
     * Runs on the executor thread, and every request it starts shares one credential provider and
     * one client configuration.
     */
    private void onTokenComplete(BaseModel<CloudTokenModel> tokenBean ,final List<CloudBasisModel> downLoadList) {
        final CloudTokenModel tokenModel = tokenBean.data;
        // 构造一个获取token的类（OSSAuthCredentialsProvider）
        OSSAuthCredentialsProvider credentialProvider = new OSSAuthCredentialsProvider("") {
            @Override
            public OSSFederationToken getFederationToken() throws ClientException {
                return new OSSFederationToken(tokenModel.accessKeyId,tokenModel.accessKeySecret,tokenModel.securityToken,tokenModel.expiration);
            }
        };

        // 15 s connect and socket timeouts, up to 5 concurrent requests and 2 retries per failed
        // request, applied to each client below.
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 设置全局网络连接超时时间
        conf.setSocketTimeout(15 * 1000); // 设置全局socket超时时间
        conf.setMaxConcurrentRequest(5); // 设置最大并发请求数
        conf.setMaxErrorRetry(2); // 设置失败请求重试次数

        // Drops task handles from any earlier run, so release only cancels tasks from the latest
        // one.
        synchronized (this) {
            if(taskList != null){
                taskList.clear();
            }
        }

        for(int i = 0;i < downLoadList.size();i++){
            CloudBasisModel cloudBasisModel = downLoadList.get(i);
            // 实例化
            OSS oss = new OSSClient(BizApplication.getInstance(), cloudBasisModel.endpoint, credentialProvider,conf);

            // The bucket and object key come from the parsed URL, and the same key later becomes
            // the local file name in saveFile.
            GetObjectRequest get_request = new GetObjectRequest(cloudBasisModel.bucket,cloudBasisModel.filename);
            // Asks the SDK to verify the downloaded data with a CRC64 checksum.
            get_request.setCRC64(OSSRequest.CRC64Config.YES);

            get_request.setProgressListener(new OSSProgressCallback<GetObjectRequest>() {

                @Override
                public void onProgress(GetObjectRequest request, long currentSize, long totalSize) {
                    long progress = currentSize * 100 / totalSize;
                }
            });

            // Each file gets its own client built from its parsed endpoint, so URLs on different
            // hosts are fetched from their own endpoints.
            OSSAsyncTask<GetObjectResult> task = oss.asyncGetObject(get_request, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                    // request表示请求，result为请求结果，可获取文件数据或者请求的metadata
                    AliLogManager.loge(TAG,request.getObjectKey() + "请求成功 ：" + finishSize.get());
                    InputStream inputStream = result.getObjectContent();

                    //获取流后,保存文件
                    String saveResult = FileManager.saveFile(BizApplication.getInstance(),inputStream,request.getObjectKey());
                    // The success and failure callbacks take the same lock, so an increment and
                    // the following completion check happen together and the total is seen by only
                    // one callback.
                    synchronized (CloudDownLoadManager.this) {
                    if("1".equals(saveResult)){
                        finishSize.getAndIncrement();
                    }else{
                        saveFailSize.getAndIncrement();
                    }

                    AliLogManager.loge(TAG,"onSuccess finishSize == "+ finishSize.get() + " allSize == " + downLoadList.size() + " saveFailSize == : "+ saveFailSize.get() + " request : " + request.getObjectKey() + " saveResult : " + saveResult);

                    if(listener != null){
                        // For example, with 3 files, 2 saved and 1 failed, the sum reaches 3 on
                        // the last callback and onDownLoadFailure is sent.
                        if(finishSize.get() + saveFailSize.get() == downLoadList.size()){
                            // The cache check runs only when all files are accounted for and a
                            // listener is set.
                            CacheManager.getInstance().checkHasOutOfCache(BizApplication.getInstance());

                            if(finishSize.get() == downLoadList.size()){
                                listener.onDownLoadFinish(true);
                            }else{
                                listener.onDownLoadFailure();
                            }
                        }
                    }
                    }
                }

                @Override
                public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                    // 请求异常
                    synchronized (CloudDownLoadManager.this) {
                    // A failed request counts toward the total just like a failed save, so the run
                    // still ends.
                    saveFailSize.getAndIncrement();
                    AliLogManager.loge(TAG,"onFailure finishSize == "+ finishSize.get() + " allSize == " + downLoadList.size() + " saveFailSize == : "+ saveFailSize.get() + " request : " + request.getObjectKey());

                    if(listener != null){
                        if(finishSize.get() + saveFailSize.get() == downLoadList.size()){
                            CacheManager.getInstance().checkHasOutOfCache(BizApplication.getInstance());
                            listener.onDownLoadFailure();
                        }
                    }
                    }

                    // Local errors, such as network failures, and server errors are logged after
                    // the counters and listener have been updated.
                    if (clientExcepion != null) {
                        // 本地异常如网络异常等
                        clientExcepion.printStackTrace();
                        clientExcepion.toString();

                        AliLogManager.loge(TAG,"clientExcepion " + clientExcepion.toString());
                    }
                    if (serviceException != null) {
                        // 服务异常
                        Log.e("ErrorCode", serviceException.getErrorCode());
                        Log.e("RequestId", serviceException.getRequestId());
                        Log.e("HostId", serviceException.getHostId());
                        Log.e("RawMessage", serviceException.getRawMessage());

                        AliLogManager.loge(TAG,"serviceException " + serviceException.toString());
                    }
                }
            });

            // Adding under the manager's lock means that once release has nulled the list, new
            // handles are dropped and not stored.
            synchronized (CloudDownLoadManager.this) {
                if(taskList != null){
                    taskList.add(task);
                }
            }
        }
    }

    /**
     * Cancels only tasks that have not completed. Leaving taskList null also makes a later
     * onTokenComplete skip both the clearing and the storing of task handles.
     */
    public synchronized void release(){
        if(taskList != null && taskList.size() > 0){
            for(OSSAsyncTask task : taskList){
                if(!task.isCompleted()){
                    task.cancel();
                }
            }

            taskList.clear();
            taskList = null;
        }
    }
}
