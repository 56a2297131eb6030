/*
 * Takes a list of resource URLs, keeps those whose file is not yet in the download directory, and
 * gets a signed download URL for each one on a background thread. URLs that already contain the
 * private origin host are rewritten locally. Each of the others goes to its own presign request,
 * and the callbacks tally successes and failures in shared atomic counters. Once the two tallies
 * reach the number of requests, the locally rewritten models and the remotely signed ones are
 * merged and passed to the listener, with a flag saying whether any signing failed. release() sets
 * the current run's cancel flag and cancels pending presign requests, so callbacks that arrive
 * later report nothing.
 */
package com.rennorel.android.common;

import com.rennorel.android.BizApplication;
import com.rennorel.android.core.CloudBasisModel;
import com.rennorel.android.core.FileManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.download.tool.AnalyzeUtils;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PreSignUrlUtil {
    public static final String TAG = "PreSignUrlUtil";

    /**
     * Holds the models signed by the presign request during the current run. A new list replaces
     * it at the start of each run, and its contents are merged into the run's list once every
     * request has answered.
     */
    private List<CloudBasisModel> mPreSignedUrls = Collections.synchronizedList(new ArrayList<>());//预签名成功的集合
    /**
     * Number of models sent for remote signing in the current run; the success and failure counts
     * together must reach this value before the listener is told.
     */
    private AtomicInteger mPreSignUrlSize = new AtomicInteger(0);
    private AtomicInteger mPreSignUrlSuccessSize = new AtomicInteger(0);
    private AtomicInteger mPreSignUrlFailSize = new AtomicInteger(0);
    /**
     * Cancel flag of the most recent run. Each call to getPreSignedUrl swaps in a new flag, and
     * release() sets whichever flag is current.
     */
    private AtomicBoolean isCancelRequestPreSign = new AtomicBoolean(false);

    public static final String SIGNED_ORIGIN_HOST = "resource.sample-cdn.example";// 私有桶origin地址
    public static final String SIGNED_DOWNLOAD_HOST = "sample-bucket.";
    /**
     * 预签名多个url
     */
    public void getPreSignedUrl(final List<String> signUrls, final PreSignUrlListener preSignUrlListener) {
        // Each call creates its own cached pool for a single task. The shutdown below still lets
        // that task finish but rejects new ones.
        ExecutorService executorService = Executors.newCachedThreadPool();
        final AtomicBoolean cancelFlag = new AtomicBoolean(false);
        // The flag is published before the task starts, so a release() made just after this call
        // already cancels this run.
        isCancelRequestPreSign = cancelFlag;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                if(preSignUrlListener != null){
                    LogHelper.i(TAG, TAG + " getPreSignedUrl startPreSign =====================");
                    preSignUrlListener.startPreSign();
                }

                final List<CloudBasisModel> modelList = new ArrayList<>();
                // Fills modelList only with models whose file name is missing from the download
                // directory, so an empty result also covers empty input and URLs that could not be
                // parsed.
                checkNeedDownload(signUrls, modelList);
                if (modelList.size() <= 0) {
                    String msg = "getPreSignedUrl 没有需要下载的资源";
                    LogHelper.i(TAG, msg);
                    AliLogManager.loge(TAG, msg);
                    if (preSignUrlListener != null) {
                        preSignUrlListener.resAlreadyDownload();
                    }
                    return;
                }

                final List<CloudBasisModel> preSignedModelList = Collections.synchronizedList(new ArrayList<>());//同步集合
                final List<CloudBasisModel> noPreSignList = Collections.synchronizedList(new ArrayList<>());//同步集合
                // The counters and signed list are replaced with fresh objects on each run. The flag
                // is replaced when the call is made, so a release() at any later point stops this run.
                if (cancelFlag.get()) {
                    // A cancelled run ends here without any listener callback.
                    return;
                }
                // The counters are reset before any request is sent, so each run counts from zero.
                mPreSignUrlSuccessSize = new AtomicInteger(0);
                mPreSignUrlFailSize = new AtomicInteger(0);
                mPreSignedUrls = Collections.synchronizedList(new ArrayList<CloudBasisModel>());
                for (int i = 0; i < modelList.size(); i++) {
                    //已预签名的url 重新拼接，去掉SIGNED_DOWNLOAD_HOST
                    CloudBasisModel model = modelList.get(i);
                    String url = model.originUrl;
                    if (url.contains(SIGNED_ORIGIN_HOST)) {
                        // String.replace removes every occurrence of the download host prefix, not
                        // just the first.
                        String tempUrl = url.replace(SIGNED_DOWNLOAD_HOST, "");
                        model.signedUrl = tempUrl;
                        preSignedModelList.add(model);
                    } else {
                        //未预签名需要请求接口预签名
                        noPreSignList.add(model);
                    }
                }
                // The total is set before the requests go out, so every callback compares against
                // this run's count.
                mPreSignUrlSize = new AtomicInteger(noPreSignList.size());
                if(mPreSignUrlSize.get() > 0 ) {
                    String msg = "getPreSignedUrl 需要签名个数 : " + String.valueOf(mPreSignUrlSize);
                    LogHelper.i(TAG, msg);
                    AliLogManager.loge(TAG, msg);

                    for (int i = 0; i < noPreSignList.size(); i++) {
                        // Each request is asynchronous and the loop does not wait for it;
                        // completion is detected in checkIsSignFinished as the callbacks arrive.
                        preSignUrl(preSignedModelList, noPreSignList.get(i), preSignUrlListener);
                    }
                }else {
                    String msg = "getPreSignedUrl 所有资源列表无需签名 signedModels size : " + preSignedModelList.size();
                    LogHelper.i(TAG, msg);
                    AliLogManager.loge(TAG, msg);
                    if (preSignUrlListener != null) {
                        //资源都已预签名的直接拿去下载
                        preSignUrlListener.finishPreSign(preSignedModelList,false);
                    }
                }
            }
        });
        if (!executorService.isShutdown()) {
            executorService.shutdown();
        }
    }

    /**
     * 预签名调用接口
     * @param preSignedModelList
     * @param noPreSignModel  未预签名的原始地址
     */
    private void preSignUrl(final List<CloudBasisModel> preSignedModelList, final CloudBasisModel noPreSignModel, final PreSignUrlListener preSignUrlListener) {
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        // Besides the common fields, the only parameter is the unsigned URL under the key
        // "urlNotSigned".
        params.put("urlNotSigned", noPreSignModel.originUrl);
        BizRequest.getInstance().presignUrl(params, new RequestListener<BaseModel<JsonElement>>() {
            @Override
            public void onResponse(BaseModel<JsonElement> reponseModel) {
                // A missing response, missing data or JSON null data counts as a failure. Every
                // branch of onResponse increments exactly one counter and then checks for
                // completion.
                if (ObjectHelper.isIllegal(reponseModel) || reponseModel.isIllegal() || ObjectHelper.isIllegal(reponseModel.data) || reponseModel.data.isJsonNull()) {
                    mPreSignUrlFailSize.getAndIncrement();
                    checkIsSignFinished(preSignedModelList,preSignUrlListener);
                } else {
                    // Gson throws an IllegalStateException here if data is a JSON primitive or
                    // array rather than an object.
                    JsonObject jsonObject = reponseModel.data.getAsJsonObject();
                    if (!ObjectHelper.isIllegal(jsonObject)) {
                        JsonElement jsonElement = jsonObject.get("url");
                        if (jsonElement != null && !jsonElement.isJsonNull()) {
                            // The response's "url" field becomes the model's signedUrl, and the
                            // model is collected in the shared field list.
                            noPreSignModel.signedUrl = jsonElement.getAsString();
                            mPreSignUrlSuccessSize.getAndIncrement();
                            if (mPreSignedUrls != null){
                                mPreSignedUrls.add(noPreSignModel);
                            }
                            String msg = "preSignUrl onResponse 总共需签名个数 : "+ mPreSignUrlSize.get()+" 成功个数 : "+mPreSignUrlSuccessSize.get()+" 失败个数 : "+mPreSignUrlFailSize.get()
                                    +" 需要签名的url为 : " + noPreSignModel.originUrl;
                            LogHelper.i(TAG, msg);
                            AliLogManager.loge(TAG, msg);
                            checkIsSignFinished(preSignedModelList,preSignUrlListener);

                        } else {
                            mPreSignUrlFailSize.getAndIncrement();
                            checkIsSignFinished(preSignedModelList,preSignUrlListener);
                        }
                    } else {
                        mPreSignUrlFailSize.getAndIncrement();
                        checkIsSignFinished(preSignedModelList,preSignUrlListener);
                    }
                }
            }

            @Override
            public void onFailure(Throwable e) {
                // A transport failure is counted just like a bad response, so the completion check
                // still fires for this URL.
                mPreSignUrlFailSize.getAndIncrement();

                String msg = "preSignUrl onFailure 总共需签名个数 : "+ mPreSignUrlSize.get()+" 成功个数 : "+mPreSignUrlSuccessSize.get()+" 失败个数 : "+mPreSignUrlFailSize.get()
                        +" 需要签名的url为 : " + noPreSignModel.originUrl;
                LogHelper.i(TAG, msg);
                AliLogManager.loge(TAG, msg);
                checkIsSignFinished(preSignedModelList,preSignUrlListener);
            }
        });
    }

    /**
     * 检查需要下载的资源文件
     *
     * @param originUrls
     * @param downloadModels
     */
    private void checkNeedDownload(List<String> originUrls, List<CloudBasisModel> downloadModels) {
        for (String url : originUrls) {
            // Returns null for URLs that cannot be parsed; these are skipped, so they are neither
            // downloaded nor signed.
            final CloudBasisModel cloudBasisModel = AnalyzeUtils.analyzeUrl(url);
            if (cloudBasisModel == null) {
                continue;
            }
            // A URL is dropped if a file with its parsed name already exists directly under the
            // app's download path.
            boolean isExists = FileManager.fileIsExists(FileManager.getDownloadPath(BizApplication.getInstance()) + File.separator + cloudBasisModel.filename);
            if (!isExists) {
                LogHelper.i(TAG, "checkNeedDownload originUrl : " + url);
                // originUrl is set here because the signing loop and the presign request both read
                // it.
                cloudBasisModel.originUrl = url;
                downloadModels.add(cloudBasisModel);
            }
        }
        String msg = "checkNeedDownload 共" + downloadModels.size() + "个资源需要下载";
        LogHelper.i(TAG, msg);
        AliLogManager.loge(TAG, msg);
    }

    /**
     * 判断是否签名完成
     * @param mPreSignedUrls
     * @param preSignUrlListener
     */
    private void checkIsSignFinished(final List<CloudBasisModel> mPreSignedUrls,final PreSignUrlListener preSignUrlListener){
        //预签名流程结束或者取消时，不抛出
        if (preSignUrlListener == null || mPreSignedUrls == null || (isCancelRequestPreSign != null && isCancelRequestPreSign.get())){
            return;
        }
        LogHelper.i(TAG,"checkIsSignFinished mPreSignUrlSize : " + mPreSignUrlSize + " mPreSignUrlSuccessSize : " + mPreSignUrlSuccessSize
                + " mPreSignUrlFailSize : " + mPreSignUrlFailSize );
        // Example with 3 to sign: 2 successes and 1 failure gives 3 >= 3 with success < 3 and
        // failures != 0, so finishPreSign(list, true). Three successes give finishPreSign(list,
        // false). Three failures also give true, with only the locally rewritten models in the
        // list.
        if (mPreSignUrlSuccessSize.get() + mPreSignUrlFailSize.get() >= mPreSignUrlSize.get()){
            //如果将所有的url预签名都获取到了
            if (this.mPreSignedUrls != null && !this.mPreSignedUrls.isEmpty()){
                // The remotely signed models are appended after the locally rewritten ones in the
                // list handed to the listener.
                mPreSignedUrls.addAll(this.mPreSignedUrls);
            }
            if (mPreSignUrlSuccessSize.get() == mPreSignUrlSize.get() && mPreSignUrlFailSize.get() == 0) {
                //预签名全部成功时
                preSignUrlListener.finishPreSign(mPreSignedUrls,false);
            }else if (mPreSignUrlSuccessSize.get() < mPreSignUrlSize.get() && mPreSignUrlFailSize.get() != 0) {
                //预签名部分成功时
                preSignUrlListener.finishPreSign(mPreSignedUrls,true);
            }
        }
    }

    /**
     * Cancels only the latest run's flag, then asks BizRequest to cancel every outstanding presign
     * request.
     */
    public void release(){
        if (isCancelRequestPreSign != null) {
            // The completion check ignores all later callbacks from this run once this flag is
            // set.
            isCancelRequestPreSign.set(true);
        } else {
            isCancelRequestPreSign = new AtomicBoolean(true);
        }

        //取消请求相关的请求
        BizRequest.getInstance().cancelAllPresignRequest();
    }

    /**
     * startPreSign is called first on the worker thread. After it comes resAlreadyDownload when
     * nothing needs downloading, or finishPreSign when signing ends, unless the run was cancelled.
     */
    public interface PreSignUrlListener{

        void startPreSign();

        /**
         *
         * @param preSignedUrls
         * @param isNeedPreSign 是否存在预签名失败  false 全部成功
         */
        void finishPreSign(List<CloudBasisModel> preSignedUrls, boolean isNeedPreSign);

        /**
         * Called on the worker thread when every URL's file already exists or no URL could be
         * parsed.
         */
        void resAlreadyDownload();
    }
}
