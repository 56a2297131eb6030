/*
 * Renders PrivilegeRecordModel entries as rows of a VIP record list. For each position it fills
 * the record name, source, opening time, validity text and a free marker, hiding the optional
 * parts when their text is missing.
 */
package com.rennorel.android.biz.me.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.rennorel.android.R;
import com.rennorel.android.biz.me.model.PrivilegeRecordModel;
import com.rennorel.android.core.BaseRVAdapter;
import com.growingio.android.sdk.autoburry.VdsAgent;

import java.util.List;
import java.util.Locale;

public class UserVipRecordAdapter extends BaseRVAdapter<PrivilegeRecordModel> {

    public UserVipRecordAdapter(Context context, List<PrivilegeRecordModel> dataList) {
        super(context, dataList);
    }

    @Override
    public int getItemLayout() {
        return R.layout.item_vip_apply_record;
    }

    @Override
    public void onBindBaseViewHolder(@NonNull final BaseViewHolder viewHolder, int position) {
        // The item is not null-checked, so a null entry in the list throws as soon as a field is
        // read.
        PrivilegeRecordModel privilegeRecordModel = mDataList.get(position);
        TextView tvRecordName = (TextView) viewHolder.getView(R.id.tv_record_name);
        TextView tvRecordSource = (TextView) viewHolder.getView(R.id.tv_record_source);
        TextView tvOpenTime = (TextView) viewHolder.getView(R.id.tv_record_open_time);
        TextView tvDurationTime = (TextView) viewHolder.getView(R.id.tv_record_duration_time);
        ImageView tvFreeFlag = (ImageView) viewHolder.getView(R.id.iv_free_flag);

        // Only privilegeType 1 has a title, a fixed string; every other type shows an empty name.
        tvRecordName.setText(privilegeRecordModel.privilegeType == 1 ? "舞动畅享卡" : "");

        // Every optional view is set to both visible and gone in its two branches, because a
        // recycled row would otherwise keep the visibility from an earlier record.
        if (TextUtils.isEmpty(privilegeRecordModel.privilegeSource)) {
            tvRecordSource.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(tvRecordSource, View.GONE);
        } else {
            tvRecordSource.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(tvRecordSource, View.VISIBLE);
            // Source text is prefixed with a middle dot, giving "· " followed by the source.
            tvRecordSource.setText(String.format(Locale.getDefault(), "· %s", privilegeRecordModel.privilegeSource));
        }

        // A literal "null" string is treated the same as an empty value, so that text is never
        // shown as a time.
        if (TextUtils.isEmpty(privilegeRecordModel.createTime) || "null".equals(privilegeRecordModel.createTime)) {
            tvOpenTime.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(tvOpenTime, View.GONE);
        } else {
            tvOpenTime.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(tvOpenTime, View.VISIBLE);
            tvOpenTime.setText(String.format(Locale.getDefault(), "· 开通时间：%s", privilegeRecordModel.createTime));
        }
        tvDurationTime.setText(privilegeRecordModel.privilegeTime);
        // INVISIBLE rather than GONE keeps the flag's space, so the row layout does not shift
        // between free and paid records.
        tvFreeFlag.setVisibility(privilegeRecordModel.free ? View.VISIBLE : View.INVISIBLE);
    }

}
