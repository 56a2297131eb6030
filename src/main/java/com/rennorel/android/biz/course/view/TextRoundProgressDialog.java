package com.rennorel.android.biz.course.view;

/**
 * 加载中弹窗：即文字圆形进度条弹窗 TextRoundProgressDialogV2
 */
public class TextRoundProgressDialog extends TextRoundProgressDialogV2 {
}
