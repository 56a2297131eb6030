/*
 * Shows recommended dance courses as video cards and plays the preview of the first card in view
 * each time scrolling stops. It can also offer a dance privilege product that is bought through a
 * payment sheet. Courses and product travel as Serializable intent extras, written by start and
 * read back in initView. Both the enter button and a successful payment call enterHomePage, which
 * replaces the whole task with MainActivity, so this screen ends the flow. Playback goes through
 * the shared GSYVideoManager, which the lifecycle callbacks pause, resume and release.
 */
package com.rennorel.android.biz.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.component.pay.PayBottomSheetDialogFragment;
import com.rennorel.android.biz.course.component.pay.PayStatusListener;
import com.rennorel.android.biz.course.justdance.ProductModel;
import com.rennorel.android.biz.course.justdance.constants.YSJDCourseStartEntrance;
import com.rennorel.android.biz.course.justdance.solo.page.YSJDCourseDetailActivity;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.login.adapter.PreferenceDanceAdapter;
import com.rennorel.android.biz.main.MainActivity;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.NumberFormat;
import com.rennorel.android.thirdparty.gsy.EmptyControlVideo;
import com.shuyu.gsyvideoplayer.GSYVideoManager;

import java.util.ArrayList;

/**
 * 新用户根据舞蹈偏好推荐的舞蹈：视频卡片列表 + 舞蹈特权产品，之后进入首页
 */
public class PreferenceDanceDetailActivity extends BaseActivity {

    /**
     * Intent extra keys; start writes them and initView reads them, so both sides must use these
     * constants.
     */
    private static final String KEY_COURSES = "courses";
    private static final String KEY_PRODUCT = "product";

    private RecyclerView rvDances;
    private ArrayList<CourseModel> mCourses;
    private ProductModel mProduct;

    /**
     * An ArrayList is passed rather than a List because putExtra needs a Serializable. A null
     * product hides the product block on the other side.
     */
    public static void start(Context context, ArrayList<CourseModel> courses, ProductModel product) {
        Intent intent = new Intent(context, PreferenceDanceDetailActivity.class);
        intent.putExtra(KEY_COURSES, courses);
        intent.putExtra(KEY_PRODUCT, product);
        context.startActivity(intent);
    }

    @Override
    public int getRootLayout() {
        return R.layout.activity_preference_dance_detail;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        initTitleBar();
        titleBarView.showTitleBarShadow(false);
        titleBarView.setCenterText("为你推荐");
        titleBarView.hideBack();

        // The cast is unchecked because a Serializable extra loses its generic type. A missing
        // extra reads as null and is replaced by an empty list, so the adapter, the click bounds
        // check and the empty label can all rely on a non-null list.
        mCourses = (ArrayList<CourseModel>) getIntent().getSerializableExtra(KEY_COURSES);
        if (mCourses == null) {
            mCourses = new ArrayList<>();
        }
        mProduct = (ProductModel) getIntent().getSerializableExtra(KEY_PRODUCT);

        rvDances = findViewById(R.id.rv_preference_dance);
        rvDances.setLayoutManager(new LinearLayoutManager(this));
        final PreferenceDanceAdapter adapter = new PreferenceDanceAdapter(this, mCourses);
        adapter.setOnItemClick(new PreferenceDanceAdapter.OnItemClick() {
            @Override
            public void onClick(int pos) {
                // Ignores any position outside the list, so a stale or negative index never
                // reaches get.
                if (pos < 0 || pos >= mCourses.size()) {
                    return;
                }
                YSJDCourseDetailActivity.start(PreferenceDanceDetailActivity.this, mCourses.get(pos).courseId,
                        YSJDCourseStartEntrance.ENTRANCE_PREFERENCE_DANCE);
            }
        });
        rvDances.setAdapter(adapter);
        // Playback is chosen again only when scrolling settles to idle, not on every scroll frame.
        rvDances.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    playFirstVisible();
                }
            }
        });
        // Posted so it runs after the first layout pass; before that the layout manager has no
        // visible children and playFirstVisible would find nothing.
        rvDances.post(new Runnable() {
            @Override
            public void run() {
                playFirstVisible();
            }
        });

        TextView tvEmpty = findViewById(R.id.tv_preference_dance_empty);
        // The empty label shows only when no courses arrived in the intent.
        tvEmpty.setVisibility(mCourses.isEmpty() ? View.VISIBLE : View.GONE);

        showProduct();

        final TextView tvEnter = findViewById(R.id.tv_preference_dance_enter);
        tvEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Double-tap guard keyed by the view id, so a fast second tap cannot start
                // MainActivity twice.
                if (DisplayUtils.isFastDoubleClickNew(tvEnter.getId())) {
                    return;
                }
                enterHomePage();
            }
        });
    }

    /**
     * 舞蹈特权产品：没有产品时不显示；开通走支付面板，支付成功后进入首页
     */
    private void showProduct() {
        View rlProduct = findViewById(R.id.rl_preference_dance_product);
        if (mProduct == null) {
            rlProduct.setVisibility(View.GONE);
            return;
        }
        // The price field is divided by 100.0 before formatting, so 1990 becomes 19.9. That value
        // then goes through NumberFormat.tripZeros and gets a ¥ prefix.
        rlProduct.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_preference_dance_product_name)).setText(mProduct.productName);
        ((TextView) findViewById(R.id.tv_preference_dance_product_price)).setText(
                String.format("¥%s", NumberFormat.tripZeros(mProduct.price / 100.0)));
        TextView tvDesc = findViewById(R.id.tv_preference_dance_product_desc);
        // A non-empty tip wins over productDesc. If both are empty, the row is hidden rather than
        // left blank.
        String desc = TextUtils.isEmpty(mProduct.tip) ? mProduct.productDesc : mProduct.tip;
        tvDesc.setText(desc);
        tvDesc.setVisibility(TextUtils.isEmpty(desc) ? View.GONE : View.VISIBLE);
        final TextView tvBuy = findViewById(R.id.tv_preference_dance_product_buy);
        tvBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DisplayUtils.isFastDoubleClickNew(tvBuy.getId())) {
                    return;
                }
                // A new sheet is built for each tap. It carries the same entrance value used when
                // opening course details from this screen.
                PayBottomSheetDialogFragment payDialog = new PayBottomSheetDialogFragment();
                payDialog.setData(mProduct, YSJDCourseStartEntrance.ENTRANCE_PREFERENCE_DANCE);
                payDialog.setPayStatusListener(new PayStatusListener() {
                    @Override
                    public void onSuccess(int entrance, ProductModel productModel) {
                        // Paying ends the new-user flow just as the enter button does. onFailure
                        // does nothing, so the user stays on this screen.
                        enterHomePage();
                    }

                    @Override
                    public void onFailure() {
                    }
                });
                payDialog.show(getSupportFragmentManager(), PayBottomSheetDialogFragment.class.getSimpleName());
            }
        });
    }

    /**
     * Prefers the first fully visible card. It falls back to the first partly visible one, which
     * covers a card taller than the list, where no card is fully visible. The card's player starts
     * only when the course has a non-empty preview URL and the bound view contains the player id.
     */
    private void playFirstVisible() {
        // The cast holds because initView sets a LinearLayoutManager; the null check covers the
        // time before that.
        LinearLayoutManager manager = (LinearLayoutManager) rvDances.getLayoutManager();
        if (manager == null) {
            return;
        }
        int position = manager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = manager.findFirstVisibleItemPosition();
        }
        // findViewByPosition can still return null for a position that has no laid-out view, so
        // both cases end without playing.
        View item = position == RecyclerView.NO_POSITION ? null : manager.findViewByPosition(position);
        if (item == null) {
            return;
        }
        EmptyControlVideo player = item.findViewById(R.id.preference_dance_video_player);
        CourseModel course = mCourses.get(position);
        if (player != null && course.coursePreviewVideo != null && !TextUtils.isEmpty(course.coursePreviewVideo.url)) {
            player.startPlayLogic();
        }
    }

    private void enterHomePage() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK drops every activity in the task, including this one,
        // so going back from the home page cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The manager is shared, so pausing it here stops the card video while the screen is
        // hidden; onResume continues it.
        GSYVideoManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GSYVideoManager.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases every player held by the manager, so no video keeps playing after the screen is
        // gone.
        GSYVideoManager.releaseAllVideos();
    }

    /**
     * 新用户流程中屏蔽返回键，只能通过"进入首页"或开通特权离开
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the default finish never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
