/*
 * Records per-course and per-motion training data while a course runs, and persists it so an
 * interrupted course can be restored. courseDidLoad creates the model, stamps the start time and
 * subscribes to EventBus. Each motionDidLoad makes a MotionReportModel the current report, and the
 * event handlers add counts into it until motionWillUnload copies the final values and clears it.
 * After each motion a deep copy of the whole logger is written as JSON on a single background
 * thread, and buildFromRecover reads it back. courseWillUnload stops events and saving, and a
 * forced exit also deletes the saved file.
 */
package com.rennorel.android.components.exercise;

import com.rennorel.android.BizApplication;
import com.rennorel.android.biz.course.discipline.CourseService;
import com.rennorel.android.biz.course.discipline.KcalCalculateManager;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.biz.course.model.PhysicalInfoModel;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.FileManager;
import com.rennorel.android.core.GsonManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.thirdparty.log.AliLogManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 课程训练产生的数据
 */
public class ExerciseDataLogger implements IExerciseDataLogger, Serializable {
    private static final String TAG = "ExerciseDataLogger";
    /**
     * Null until courseDidLoad, which is why most methods check it before use; motionCompleteInfo
     * holds one report per stored motion.
     */
    public ExerciseDataModel model;
    /**
     * Set by motionDidLoad and set to null by motionWillUnload, so the event handlers only add
     * counts between those two calls.
     */
    public MotionReportModel currentMotionData;  //当前动作训练产生的数据;
    /**
     * Source of countdownLeft and isFinished at unload; a null value tells motionWillUnload that
     * no motion is loaded.
     */
    private MotionModel currentMotionModel;

    /**
     * Whole seconds, so durations are truncated: a start at 1000 s and an end at 1125.9 s give
     * 125.
     */
    private long courseStartTime;  //进入课程时的时间戳;

    public int currentIndex;

    public PhysicalInfoModel curPhysicalInfoData;   //体测数据

    /**
     * Snapshot of the running kcal total, so each motion stores only its own share: a total of 30
     * after the first motion and 42 after the second gives the second 12.
     */
    public double lastMotionKcal; //记录上一个动作结束后总的消耗热量;

    public int tcRealMotionIndex;//TripleC的真实index

    @Override
    public void courseDidLoad() {
        model = new ExerciseDataModel();
        courseStartTime = System.currentTimeMillis() / 1000;
        AliLogManager.loge(TAG, "courseDidLoad courseStartTime " + courseStartTime);
        // Registration comes after the model exists, so no handler can see a null model from this
        // call on.
        EventBusManager.register(this);
    }

    @Override
    public void courseRecovery() {
        EventBusManager.register(this);
    }

    @Override
    public void courseWillUnload(boolean forcedExit) {
        //结束当前课程的时候保存课程总运动时长;
        if (model != null) {
            long currentTime = System.currentTimeMillis() / 1000;
            model.courseCompleteTime = currentTime - courseStartTime;
            AliLogManager.loge(TAG, "courseWillUnload courseCompleteTime " + model.courseCompleteTime + " currentTime " + currentTime + " courseStartTime " + courseStartTime);
        }
        EventBusManager.unregister(this);
        // shutdownNow interrupts a save that is running and discards any that are still queued.
        executorService.shutdownNow();
        // Only a forced exit deletes the saved data, so after a normal exit hasRecoverData still
        // finds the last file.
        if (forcedExit) {
            clearRecoverData();
        }
    }

    /**
     * 课程结束（伴学课程）：只注销事件并停止保存，总时长由 calculateCourseCompleteTime 单独计算
     */
    public void courseWillUnload() {
        // Unlike the overload with a flag, this one never sets courseCompleteTime and never clears
        // the recover data.
        EventBusManager.unregister(this);
        executorService.shutdownNow();
    }

    /**
     * 计算课程总运动时长（秒）
     */
    public void calculateCourseCompleteTime() {
        if (model != null) {
            model.courseCompleteTime = System.currentTimeMillis() / 1000 - courseStartTime;
        }
    }

    /**
     * Has to run before motionWillUnload, which sets currentMotionData to null, or this motion's
     * calories are not recorded.
     */
    public void saveCurrentMotionKcal() {
        //记录上一个动作结束后总的消耗热量;
        if (null == currentMotionData) {
            return;
        }
        currentMotionData.caloriesConsumed = KcalCalculateManager.getInstance().getTotalKcal() - lastMotionKcal;
        // The new snapshot becomes the baseline for the next motion's difference.
        this.lastMotionKcal = KcalCalculateManager.getInstance().getTotalKcal();
    }

    public void saveCurrentMotionVideoInfo(double countDownHasGone) {
        if (null == currentMotionData) {
            return;
        }
        AliLogManager.loge(TAG, "saveCurrentMotionVideoInfo() -> countDownHasGone == " + String.valueOf(countDownHasGone));
        // motionWillUnload later copies this value, cast to float, into the list entry as
        // motionCompleteTime.
        currentMotionData.countDownHasGone = countDownHasGone;
    }

    @Override
    public void motionDidLoad(MotionModel motionModel, int index) {
        LogHelper.e(TAG, "motionDidLoad motionModel name == " + motionModel.motionName + " currentIndex : " + index + " motionModel.motionId : " + motionModel.motionId);
        this.currentMotionModel = motionModel;
        this.currentIndex = index;
        if (CourseService.getInstance().isTC()) {
            if (model != null && model.motionCompleteInfo != null) {
                // 查不到真实index时沿用上一个index加一
                int realMotionIndex = CourseService.getInstance().getTCCurrentRealMotionIndex(currentMotionModel);
                // A lookup result of -1 means no real index was found, so the previous value is
                // advanced: 3 becomes 4.
                tcRealMotionIndex = realMotionIndex == -1 ? tcRealMotionIndex + 1 : realMotionIndex;
                if (model.motionCompleteInfo.size() > 0) {
                    MotionReportModel motionData = model.motionCompleteInfo.get(model.motionCompleteInfo.size() - 1);
                    // The same motion is loading again, so its counts keep accumulating in one
                    // entry and only the start time is reset.
                    if (motionData.motionId == motionModel.motionId) {
                        motionData.startTimeStamp = System.currentTimeMillis() / 1000;
                        currentMotionData = motionData;
                        LogHelper.e(TAG, "motionDidLoad motionData.motionId : " + motionData.motionId + "  line 97");
                    } else {
                        MotionReportModel motionReportModel = new MotionReportModel(motionModel);
                        motionReportModel.startTimeStamp = System.currentTimeMillis() / 1000;
                        currentMotionData = motionReportModel;
                        model.motionCompleteInfo.add(motionReportModel);
                        LogHelper.e(TAG, "motionDidLoad motionData.motionId : " + motionReportModel.motionId + "  line 103");
                    }
                } else {
                    MotionReportModel motionData = new MotionReportModel(motionModel);
                    motionData.startTimeStamp = System.currentTimeMillis() / 1000;
                    currentMotionData = motionData;
                    model.motionCompleteInfo.add(motionData);
                    LogHelper.e(TAG, "motionDidLoad motionData.motionId : " + motionData.motionId + "  ine 110");
                }
            } else {
                // Without a model or list the report is reachable only through currentMotionData
                // and is not stored in any list.
                MotionReportModel motionData = new MotionReportModel(motionModel);
                motionData.startTimeStamp = System.currentTimeMillis() / 1000;
                currentMotionData = motionData;
                LogHelper.e(TAG, "motionDidLoad motionData.motionId : " + motionData.motionId + "  line 116");
            }
        } else {
            // Every load appends a new entry here, even when the motionId repeats.
            MotionReportModel motionData = new MotionReportModel(motionModel);
            motionData.startTimeStamp = System.currentTimeMillis() / 1000;
            AliLogManager.loge(TAG, "motionData.motionName : " + motionData.motionName);
            currentMotionData = motionData;
            if (model != null) {
                model.motionCompleteInfo.add(motionData);
            }
        }
    }

    @Override
    public void motionWillUnload() {
        LogHelper.e(TAG, "motionWillUnload");
        if (this.currentMotionModel != null) {
            // Replaces the full motionCountdown that the MotionReportModel constructor stored with
            // the countdown left at unload.
            currentMotionData.countdownLeft = this.currentMotionModel.countdownLeft;
            currentMotionData.isFinished = this.currentMotionModel.isFinished;
            //动作运动总时长统计;
            AliLogManager.loge(TAG, "motionWillUnload() -> motionCompleteTime == " + currentMotionData.countDownHasGone + "  currentMotionData.motionName == " + currentMotionData.motionName);
            if (model.motionCompleteInfo.size() >= 1) {
                    model.motionCompleteInfo.get(model.motionCompleteInfo.size() - 1).motionCompleteTime = (float) currentMotionData.countDownHasGone;
                    model.motionCompleteInfo.get(model.motionCompleteInfo.size() - 1).motionName = currentMotionData.motionName;
            }
        }
        // Clearing the report makes the handlers that check for null ignore events that arrive
        // between motions.
        currentMotionData = null;
        this.currentMotionModel = null;
        // Saves a snapshot after each motion, except when CourseService reports WuKong mode.
        if (!CourseService.getInstance().isWuKong())
            save2sdcard(this);
    }

    /**
     * 特定部位浮层点击事件;
     */
    @Subscribe
    public void onEvent(EventBusEvents.FloaterTouchedEvent event) {
        if (null == currentMotionData) {
            return;
        }
        MotionModel.FloaterModel floaterModel = event.model;

        // Type 0 counts as a coach touch and type 1 as an assistant touch; any other type is
        // ignored.
        if (floaterModel.floaterType == 0) {
            currentMotionData.counterFloaterTouch++;
        } else if (floaterModel.floaterType == 1) {
            currentMotionData.assistantFloaterTouch++;
        }
    }

    @Subscribe
    public void onEvent(EventBusEvents.TriggerRuleOccuredEvent event) {
        MotionModel.PoseRuleModel poseRuleModel = event.ruleModel;

        // Only type 1 is counted, and each count adds one timestamped entry, so
        // poseRuleTriggerCount matches the entries added here.
        if (poseRuleModel.poseRuleType == 1) {// 1 表示规则触发
            currentMotionData.poseRuleTriggerCount++;  // 触发规则跳事件;
            PoseRuleTrigger poseRuleTrigger = new PoseRuleTrigger();
            poseRuleTrigger.poseRuleId = poseRuleModel.poseRuleId;
            poseRuleTrigger.timeStamp = System.currentTimeMillis() / 1000;
            currentMotionData.poseRuleTrigger.add(poseRuleTrigger);
        }
    }

    @Subscribe
    public void onEvent(EventBusEvents.HoldingTimeChangedEvent event) {
        long holdingTime = event.holdingTime;
        // The long holding time is stored in a float field.
        currentMotionData.realHoldingTime = holdingTime;
    }


    /**
     * Sticky delivery on the main thread also hands over body data posted before registration, as
     * soon as courseDidLoad registers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(EventBusEvents.BodyDataCompleteEvent event) {
        this.curPhysicalInfoData = event.infoModel;
        this.model.physicalInfo = curPhysicalInfoData;
    }

    @Subscribe()
    public void onEvent(EventBusEvents.TCMotionEvent event) {
        if (null == currentMotionData) {
            return;
        }
        // Status 1 adds to greatCount and status 2 to goodCount; any other status is ignored.
        if (event.status == 1) {
            currentMotionData.greatCount++;
        } else if (event.status == 2) {
            currentMotionData.goodCount++;
        }
    }

    /**
     * transient keeps the executor out of both the deep copy and the JSON; its single thread runs
     * saves one at a time in the order they are submitted.
     */
    private transient ExecutorService executorService = Executors.newSingleThreadExecutor(); //单一线程池，同一时间只运行一个saveTask

    /**
     * 保存数据到手机
     */
    private void save2sdcard(final ExerciseDataLogger logger) {
        AliLogManager.loge(TAG, "save2sdcard start");
        // The copy is made on the calling thread, so the background write sees a fixed snapshot
        // rather than fields that later events change.
        final ExerciseDataLogger l = (ExerciseDataLogger) deepCopy(logger);  //深度拷贝一份数据;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                //转json; 磁盘操作 + JSON格式化操作;
                String json = GsonManager.toJson(l);
                File dir = new File(getRecoverDataPath());
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                File file = new File(getRecoverDataPath() + RECOVER_DATA_NAME);
                if (!file.exists()) {
                    try {
                        // A failure here is only printed, and writeSDFile is still called with the
                        // same file.
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                FileManager.writeSDFile(file, json);
                AliLogManager.loge(TAG, "save2sdcard end");
            }
        });
    }

    public static final String RECOVER_DATA_NAME = "data";

    /**
     * Returns a new logger parsed from the saved JSON and leaves this instance unchanged.
     */
    public ExerciseDataLogger buildFromRecover() {
        File file = new File(getRecoverDataPath() + RECOVER_DATA_NAME);
        String json = FileManager.readSDFile(file);

        ExerciseDataLogger logger = GsonManager.fromJson(json, ExerciseDataLogger.class);
        return logger;
    }

    /**
     * 清除所有恢复数据;
     */
    public void clearRecoverData() {
        AliLogManager.loge(TAG, "clearRecoverData : " + getRecoverDataPath());
        // Deletes the whole recover directory, not just the data file.
        FileManager.deleteDir(new File(getRecoverDataPath()));
    }

    /**
     * 是否有恢复数据可以用于恢复;
     */
    public boolean hasRecoverData() {
        File recoverFile = new File(getRecoverDataPath() + RECOVER_DATA_NAME);
        return recoverFile.exists();
    }

    public String getRecoverDataPath() {
        // The trailing separator lets callers append RECOVER_DATA_NAME to get a file inside the
        // directory.
        String dir = FileManager.getExternalFilesDir(BizApplication.getInstance(), "recover") + File.separator;
        return dir;
    }

    /**
     * 深度拷贝;
     */
    private static Object deepCopy(Object obj) {
        // Copies by Java serialization through a byte array, so every non-transient object
        // reachable from obj must be Serializable. Otherwise the IOException is caught and null is
        // returned. save2sdcard calls this after currentMotionModel has been set to null.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bis);
            return ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
