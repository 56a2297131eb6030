package com.rennorel.android.biz.me.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.rennorel.android.R;
import com.rennorel.android.core.DisplayUtils;

/**
 * 消息提示
 * 大于99 显示99 +
 * 1 ~ 99 之间展示数字
 * 可以配置
 * 文字色
 * 文字size
 * 背影色
 */
public class MessageHintView extends View {

    /**
     * The two mode values only need to differ so setHintValue can tell when the radius changes. 99
     * is also the capped text shown before "+".
     */
    private static final int LESS_THAN_100 = 100;
    private static final int MORE_THAN_100 = 99;
    private static final int MAX_HINT = 99;


    private Paint mHintPaint; //文字画笔

    private Paint mCirclePaint; //圆画笔

    private int mTextColor;  //文字色

    private int mTextSize; //文字大小

    private String mHintValue;  //提示信息

    private int mViewWidth; //VIEW 宽

    private int mViewHeight;  //VIEW 高

    private int mCircleRadius; // 圆半径

    private int mOvalRadius; // 椭圆半径

    private RectF mOvalPoint; // 椭圆区域

    private PointF mTextPoint; // 文字位置

    private int mBackgroundColor; // 底背景色

    private int mRadius; // 当前半径

    private float multiple;

    private int lastMode;

    public MessageHintView(Context context, @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);
        init(attributeSet);
    }

    public MessageHintView(Context context, @Nullable AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init(attributeSet);
    }


    private void init(AttributeSet attributeSet) {
        TypedArray typedArray = getResources().obtainAttributes(attributeSet, R.styleable.MessageHintView);
        mTextColor = typedArray.getColor(R.styleable.MessageHintView_message_hint_text_color,
                ContextCompat.getColor(getContext(), R.color.white));
        //文字大小 目前 不允许 超过14
        mTextSize = typedArray.getInteger(R.styleable.MessageHintView_message_hint_text_size, 12);
        //背影色
        mBackgroundColor = typedArray.getColor(R.styleable.MessageHintView_message_hint_background, ContextCompat.getColor(getContext(), R.color.biz_theme_red));
        mCircleRadius = typedArray.getInteger(R.styleable.MessageHintView_message_hint_rfdius, 6);
        mOvalRadius = typedArray.getInteger(R.styleable.MessageHintView_message_hint_rfdius_oval, 9);

        mHintPaint = new Paint();
        mHintPaint.setColor(mTextColor);
        mHintPaint.setTextAlign(Paint.Align.CENTER);  //设置文字居中
        // Text size is capped at 14 dp, whatever the attribute says.
        mHintPaint.setTextSize(DisplayUtils.dp2px(getContext(), mTextSize > 14 ? 14F : mTextSize));
        mHintPaint.setAntiAlias(true);//去锯齿


        mCirclePaint = new Paint();
        mCirclePaint.setColor(mBackgroundColor);
        mCirclePaint.setStyle(Paint.Style.FILL);
        mCirclePaint.setStrokeWidth(10);
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setDither(true);

        mRadius = mCircleRadius;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 宽高相同，按当前半径计算
        mViewHeight = mViewWidth = DisplayUtils.dp2px(getContext(), mRadius * 2);

        //设置大小
        setMeasuredDimension(mViewWidth, mViewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (TextUtils.isEmpty(mHintValue)) {
            return;
        }

        if (mTextPoint == null) {
            mTextPoint = new PointF();
        }

        // The oval bounds follow the current measured size, which changes with the radius. It is
        // inset 2 dp at the top and bottom so it looks wider than tall.
        if (mOvalPoint == null) {
            mOvalPoint = new RectF();
        }
        mOvalPoint.left = 0;
        mOvalPoint.top = DisplayUtils.dp2px(getContext(), 2F);
        mOvalPoint.right = mViewWidth;
        mOvalPoint.bottom = mViewHeight - mOvalPoint.top;
        //绘制文字位置
        calcTextXY();

        //画椭圆 或者 圆
        if (mHintValue.equals(MORE_THAN_100 + "+")) {
            canvas.drawOval(mOvalPoint, mCirclePaint);
        } else {
            canvas.drawCircle(mViewWidth / 2, mViewHeight / 2, DisplayUtils.dp2px(getContext(), mCircleRadius), mCirclePaint);
        }
        //画文字
        canvas.drawText(mHintValue, mTextPoint.x, mTextPoint.y, mHintPaint);
    }


    /**
     * 用来计算文字绘制的位置。
     */
    private PointF calcTextXY() {

        //圆心
        mTextPoint.x = mViewWidth / 2F;

        // The baseline starts from the bottom of the view minus half the spare height, in dp, then
        // shifts by the ascent-to-top gap of the font.
        float yOrigin = DisplayUtils.dp2px(getContext(), mRadius * 2 - (mRadius * 2 - mTextSize) / 2);

        Paint.FontMetrics fontMetrics = mHintPaint.getFontMetrics();
        float top = fontMetrics.ascent;
        float bottom = fontMetrics.top;

        if (multiple == 2.0F) {
            mTextPoint.y = yOrigin - (top - bottom) - DisplayUtils.dp2px(getContext(), 0.5f);
        } else {
            mTextPoint.y = yOrigin - (top - bottom) - DisplayUtils.dp2px(getContext(), 0.5f);
        }

        return mTextPoint;
    }


    /**
     * 设置 提示值
     */
    public void setHintValue(int hint) {
        int mode;
        // Values above 99 show "99+" with the oval radius. Zero and negatives are shown as plain
        // numbers.
        if (hint > MAX_HINT) {
            mode = MAX_HINT;
            mHintValue = MORE_THAN_100 + "+";
            multiple = 2.5f;
            mCirclePaint.setColor(mBackgroundColor);
            mRadius = mOvalRadius;
        } else {
            mode = LESS_THAN_100;
            mHintValue = hint + "";
            multiple = 2f;
            mCirclePaint.setColor(mBackgroundColor);
            mRadius = mCircleRadius;
        }

        // A change between capped and uncapped display changes the radius and therefore the
        // measured size, so it needs a new layout. Otherwise a redraw is enough. lastMode starts
        // at 0, so the first call always requests layout.
        if (lastMode != mode) {
            requestLayout();
        } else {
            invalidate();
        }
        lastMode = mode;
    }

}
