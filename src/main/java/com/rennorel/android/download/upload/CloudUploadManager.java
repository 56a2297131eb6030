/*
 * Uploads one local file to an OSS object with a multipart upload authorised by a temporary token.
 * The target bucket, endpoint and key come either from a virtual-host style URL parsed by
 * AnalyzeUtils or from an UploadFilePathModel given to the second constructor. processUploadLogic
 * fetches the token and hands onTokenComplete to a single-thread executor, which builds the client
 * and starts the asynchronous upload. The outcome reaches the listener through onUploadSuccess or
 * onUploadFailure.
 */
package com.rennorel.android.download.upload;

import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadResult;
import com.alibaba.sdk.android.oss.model.MultipartUploadRequest;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.rennorel.android.BizApplication;
import com.rennorel.android.biz.me.UploadFilePathModel;
import com.rennorel.android.core.CloudBasisModel;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.download.model.CloudTokenModel;
import com.rennorel.android.download.tool.AnalyzeUtils;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudUploadManager {

    private static final String TAG = "CloudUploadManager";

    /**
     * When non-empty, this URL sets the upload target and overrides cloudBasisModel.
     */
    private String binaryVideoUrl;
    private String uploadFilePath;
    private ExecutorService executorService;
    /**
     * Set only by the second constructor and only when its pathModel is non-null.
     */
    private CloudBasisModel cloudBasisModel;
    private CloudUploadListener listener;

    public CloudUploadManager(String binaryVideoUrl,String uploadFilePath) {
        executorService = Executors.newSingleThreadExecutor();
        this.binaryVideoUrl = binaryVideoUrl;
        this.uploadFilePath = uploadFilePath;
    }

    /**
     * With a null pathModel and no URL, onTokenComplete finds no target and returns without
     * calling the listener.
     */
    public CloudUploadManager(UploadFilePathModel pathModel, String uploadFilePath) {
        executorService = Executors.newSingleThreadExecutor();
        if(pathModel != null){
            cloudBasisModel = new CloudBasisModel();
            cloudBasisModel.bucket = pathModel.bucket;
            cloudBasisModel.endpoint = pathModel.endPoint;
            cloudBasisModel.filename = pathModel.ossFileId;
        }
        this.uploadFilePath = uploadFilePath;
    }

    public void setListener(CloudUploadListener listener) {
        this.listener = listener;
    }

    /**
     * Each call requests a fresh token and starts another upload of the same file to the same
     * target.
     */
    public void processUploadLogic(){
        Map<String, String> fieldMap = BizCommonFieldMap.buildCommonFieldMap();
        BizRequest.getInstance().fetchCloudToken(fieldMap, new RequestListener<BaseModel<CloudTokenModel>>() {
            @Override
            public void onResponse(final BaseModel<CloudTokenModel> tokenBean) {
                // The upload is set up on the manager's single worker thread rather than inside
                // the token callback.
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        onTokenComplete(tokenBean);
                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (listener != null) {
                    listener.onUploadFailure();
                }
            }
        });
    }

    /**
     * Uses the same token-backed credential provider and client settings as the download manager:
     * 15 s timeouts, 5 concurrent requests and 2 retries.
     */
    private void onTokenComplete(BaseModel<CloudTokenModel> tokenBean) {
        final CloudTokenModel tokenModel = tokenBean.data;
        // 构造一个获取token的类（OSSAuthCredentialsProvider）
        OSSAuthCredentialsProvider credentialProvider = new OSSAuthCredentialsProvider("") {
            @Override
            public OSSFederationToken getFederationToken() throws ClientException {
                return new OSSFederationToken(tokenModel.accessKeyId,tokenModel.accessKeySecret,tokenModel.securityToken,tokenModel.expiration);
            }
        };

        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 设置全局网络连接超时时间
        conf.setSocketTimeout(15 * 1000); // 设置全局socket超时时间
        conf.setMaxConcurrentRequest(5); // 设置最大并发请求数
        conf.setMaxErrorRetry(2); // 设置失败请求重试次数

        CloudBasisModel cloudBasisModel;
        if(TextUtils.isEmpty(binaryVideoUrl)){
            cloudBasisModel = this.cloudBasisModel;
        }else{
            cloudBasisModel = AnalyzeUtils.analyzeUrl(binaryVideoUrl);
        }
        // No token failure callback is sent here, so the listener hears nothing for a run that
        // returns at this point.
        if(cloudBasisModel == null){
            return;
        }
        // 实例化
        OSS oss = new OSSClient(BizApplication.getInstance(), cloudBasisModel.endpoint, credentialProvider,conf);

        // Multipart upload sends the local file in parts and then completes it on the server as
        // one object under the given key.
        MultipartUploadRequest uploadRequest = new MultipartUploadRequest(cloudBasisModel.bucket, cloudBasisModel.filename, uploadFilePath);
        // Requests CRC64 checking of the uploaded data.
        uploadRequest.setCRC64(OSSRequest.CRC64Config.YES);
        uploadRequest.setProgressCallback(new OSSProgressCallback<MultipartUploadRequest>() {
            @Override
            public void onProgress(MultipartUploadRequest request, long currentSize, long totalSize) {
                LogHelper.e(TAG, " : [MultipartUpload] - " + currentSize + " " + totalSize);

            }
        });

        // Any error from the SDK ends in onUploadFailure, so each started upload produces exactly
        // one listener result when a listener is set.
        oss.asyncMultipartUpload(uploadRequest, new OSSCompletedCallback<MultipartUploadRequest, CompleteMultipartUploadResult>() {
            @Override
            public void onSuccess(MultipartUploadRequest request, CompleteMultipartUploadResult result) {
                LogHelper.e(TAG, "onSuccess：" + request.toString());
                LogHelper.e(TAG, "onSuccess：" + result.toString());

                if(listener != null){
                    listener.onUploadSuccess();
                }
            }

            @Override
            public void onFailure(MultipartUploadRequest request, ClientException clientException, ServiceException serviceException) {
                // Only one error is logged: the local client error wins when both are present.
                if (clientException != null) {
                    // local exception
                    LogHelper.e(TAG, "onFailure：" + clientException.toString());
                } else if (serviceException != null) {
                    // service exception
                    LogHelper.e(TAG, "onFailure：" + serviceException.toString());
                }
                if (listener != null) {
                    listener.onUploadFailure();
                }
            }
        });
    }
}
