/*
 * Shows the user's membership records. initView sets up a vertical list and requests member info
 * at once. A valid response with a non-empty privilegeRecordList gets an adapter; anything else,
 * including a failure, leaves the list empty. Both the title-bar back button and the hardware back
 * key set RESULT_OK with the launching intent and go through release, which finishes the activity.
 */
package com.rennorel.android.biz.me;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.R;
import com.rennorel.android.biz.me.adapter.UserVipRecordAdapter;
import com.rennorel.android.biz.me.model.VipInfoModel;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;

import java.util.Map;

public class VipApplyRecordActivity extends BaseActivity {

    private RecyclerView rvVipRecord;

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        initTitleBar();
        VipApplyRecordActivity activity = this;
        titleBarView.setOnBackClickListener(v -> {
            // Debounced by view ID so a double tap doesn't run the result-and-release path twice.
            if(DisplayUtils.isFastDoubleClickNew(v.getId())) return;
            activity.setResult(RESULT_OK, activity.getIntent());
            activity.release();
        });
        titleBarView.setCenterText("会员开通记录");
        rvVipRecord = findViewById(R.id.rv_vip_apply_record);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        rvVipRecord.setLayoutManager(layoutManager);
        fetchData();
    }

    private void fetchData(){
        Map<String, String> fields = BizCommonFieldMap.buildCommonFieldMap();
        BizRequest.getInstance().getUserMemberInfo(fields, new RequestListener<BaseModel<VipInfoModel>>() {
            @Override
            public void onResponse(BaseModel<VipInfoModel> t) {
                // Returns on a null wrapper, a response the wrapper reports as illegal, or missing
                // data, and then nothing is shown.
                if(ObjectHelper.isIllegal(t) || t.isIllegal() || ObjectHelper.isIllegal(t.data)){
                    return;
                }
                showVipInfo(t.data);
            }

            @Override
            public void onFailure(Throwable throwable) {

            }
        });
    }

    private void showVipInfo(VipInfoModel vipInfoModel){
        // A null or empty list leaves the RecyclerView without an adapter.
        if(vipInfoModel.privilegeRecordList == null || vipInfoModel.privilegeRecordList.isEmpty()){
            return;
        }
        UserVipRecordAdapter recordAdapter = new UserVipRecordAdapter(this,vipInfoModel.privilegeRecordList);
        rvVipRecord.setAdapter(recordAdapter);
    }

    @Override
    public void release() {
        // Both back paths call this, so base-class cleanup runs before finish.
        super.release();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so that the default back handling is replaced by the
        // result-plus-release path.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK, getIntent());
            release();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public int getRootLayout() {
        return R.layout.activity_vip_apply_record;
    }
}
