/*
 * Lists a user's recorded body measurements, one row per record, showing the value for the current
 * measurement type with its unit and the record's date. The type index given at construction or by
 * setList picks both which value each model returns and which unit suffix is added, so every row
 * uses the same type. Each row's delete button sends a delete request for that record and type.
 * When the server returns a non-empty message, the adapter tells the registered OnItemClick, shows
 * the message, drops the row from the list and redraws.
 */
package com.rennorel.android.biz.me.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.rennorel.android.R;
import com.rennorel.android.biz.me.model.UserBodyDataModel;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class UserDataRecordAdapter extends BaseRVAdapter {
    /**
     * Unit suffixes indexed by type, so type must lie in 0..5: index 0 gives " kg", indexes 1 to 4
     * give " cm" and index 5 a single space.
     */
    private final String[] dataType = new String[]{" kg", " cm", " cm", " cm", " cm", " "};
    private int type;
    private List<UserBodyDataModel> list;
    private UserDataRecordAdapter.OnItemClick mListener;


    public UserDataRecordAdapter(Context context, List list, int type) {
        super(context, list);
        this.list = list;
        this.type = type;

    }

    /**
     * Swaps in a new list and type together and points both this.list and mDataList at the same
     * list, so a later delete removes from the list the rows are bound from; every row is then
     * redrawn with the new unit.
     */
    public void setList(List list, int type) {
        this.list = list;
        mDataList = list;
        this.type = type;
        notifyDataSetChanged();
    }


    @Override
    public int getItemLayout() {
        return R.layout.item_user_data_record;
    }


    @Override
    public void onBindBaseViewHolder(@NonNull BaseRVAdapter.BaseViewHolder viewHolder, int position) {
        UserBodyDataModel model = (UserBodyDataModel) mDataList.get(position);
        if (ObjectHelper.isIllegal(model)) {
            return;
        }
        TextView content = (TextView) viewHolder.getView(R.id.tv_content);

        TextView data = (TextView) viewHolder.getView(R.id.tv_data);

        // "#.##" keeps at most two decimals and drops trailing zeros, e.g. 65.0 with type 0 gives
        // "65 kg" and 72.456 with type 1 gives "72.46 cm".
        data.setText(new DecimalFormat("#.##").format(model.getBodyDataByType(this.type)) + dataType[this.type]);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // createDate is read as epoch milliseconds and shown as year-month-day in the device's
        // default time zone.
        Date date = new Date(model.createDate);
        sdf.format(date);
        content.setText(sdf.format(date));

        TextView textView = (TextView) viewHolder.getView(R.id.tv_delete);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The request carries the shared common fields plus this record's id and the
                // adapter's current type.
                Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
                map.put("userBodyDataId", String.valueOf(model.userBodyDataId));
                map.put("dataType", String.valueOf(type));
                BizRequest.getInstance().deleteBodyData(map, new RequestListener<BaseModel<String>>() {
                    @Override
                    public void onResponse(BaseModel<String> model) {
                        // An illegal response or an empty message leaves the row in place and
                        // notifies no one.
                        if (model.isIllegal()) {
                            return;
                        }
                        if (TextUtils.isEmpty(model.data)) {
                            return;
                        }
                        if (mListener != null) {
                            // position is the value captured when this row was bound; the
                            // notifyDataSetChanged below rebinds every row, so later clicks
                            // capture fresh positions.
                            mListener.onDeleteClick(position, type);
                        }
                        ToastManager.show(mContext, model.data);
                        // This removes from the list held here; the rows are bound from mDataList,
                        // which refers to the same list.
                        list.remove(position);
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(Throwable error) {

                    }
                });

            }
        });

    }


    public void setOnItemClickListener(UserDataRecordAdapter.OnItemClick listener) {
        mListener = listener;
    }

    public interface OnItemClick {
        void onDeleteClick(int position, int type);
    }
}
