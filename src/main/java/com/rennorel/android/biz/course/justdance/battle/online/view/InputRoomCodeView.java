/*
 * Collects a four-digit room code one entry at a time through a numeric EditText that is cleared
 * after each keystroke, and shows the digits in four boxes. Typed text moves into the codes list,
 * and delete key presses remove the last entry. Every change redraws the boxes, gives filled boxes
 * a black background and empty ones gray, then notifies the listener. The listener gets onSucess
 * with the joined code once four entries exist, and onInput otherwise.
 */
package com.rennorel.android.biz.course.justdance.battle.online.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennorel.android.R;

import java.util.ArrayList;
import java.util.List;

public class InputRoomCodeView extends RelativeLayout {

    private View inputRoomCodeView;
    private InputMethodManager inputMethodManager;
    private TextView tvCode1;
    private TextView tvCode2;
    private TextView tvCode3;
    private TextView tvCode4;
    private EditText etRoomCode;

    /**
     * Entered digits in order, at most four. The EditText never keeps them, so this list is the
     * only record of the code.
     */
    private List<String> codes = new ArrayList<>();

    public InputRoomCodeView(Context context) {
        this(context, null);
    }

    public InputRoomCodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InputRoomCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputRoomCodeView = LayoutInflater.from(context).inflate(R.layout.layout_input_room_code, this);
        initView(inputRoomCodeView);
        initEvent();
    }

    private void initView(View inputRoomCodeView) {
        tvCode1 = inputRoomCodeView.findViewById(R.id.tv_room_code_1);
        tvCode2 = inputRoomCodeView.findViewById(R.id.tv_room_code_2);
        tvCode3 = inputRoomCodeView.findViewById(R.id.tv_room_code_3);
        tvCode4 = inputRoomCodeView.findViewById(R.id.tv_room_code_4);
        etRoomCode = inputRoomCodeView.findViewById(R.id.et_room_code);
        // Focus is taken at construction so key presses reach this field. Long-click and text
        // selection are turned off.
        etRoomCode.setFocusable(true);
        etRoomCode.requestFocus();
        etRoomCode.setFocusableInTouchMode(true);
        etRoomCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        etRoomCode.setLongClickable(false);
        etRoomCode.setTextIsSelectable(false);
    }

    private void initEvent() {
        etRoomCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field runs this watcher again with empty text, which the length
                // check skips. Text typed after four entries is dropped. Whatever arrives in one
                // change is stored as a single entry, even if it holds several characters.
                if (s != null && s.length() > 0){
                    etRoomCode.setText("");
                    if (codes.size() < 4){
                        codes.add(s.toString());
                        showCode();
                    }
                }
            }
        });
        etRoomCode.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of a delete press removes an entry, so one press removes
                // one digit. With an empty list the event is returned unconsumed.
                if (keyCode == KeyEvent.KEYCODE_DEL &&
                        event.getAction() == KeyEvent.ACTION_DOWN){
                    if (codes.size() > 0){
                        codes.remove(codes.size() - 1);
                        showCode();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Redraws all four boxes from the list and blanks positions past its size. For example, two
     * entries fill boxes 1 and 2 and clear boxes 3 and 4.
     */
    private void showCode() {
        String c1 = "";
        String c2 = "";
        String c3 = "";
        String c4 = "";
        if (codes.size() >= 1) {
            c1 = codes.get(0);
        }
        if (codes.size() >= 2) {
            c2 = codes.get(1);
        }
        if (codes.size() >= 3) {
            c3 = codes.get(2);
        }
        if (codes.size() >= 4) {
            c4 = codes.get(3);
        }
        tvCode1.setText(c1);
        tvCode2.setText(c2);
        tvCode3.setText(c3);
        tvCode4.setText(c4);
        setColor();
        callBack();
    }

    /**
     * The number of entries decides how many leading boxes turn black; the rest stay gray. For
     * example, 3 entries give black, black, black, gray.
     */
    private void setColor() {
        Drawable gray = getResources().getDrawable(R.drawable.bg_input_room_code_gray);
        Drawable black = getResources().getDrawable(R.drawable.bg_input_room_code_black);
        if (codes.size() == 0) {
            tvCode1.setBackground(gray);
            tvCode2.setBackground(gray);
            tvCode3.setBackground(gray);
            tvCode4.setBackground(gray);
        }
        if (codes.size() == 1) {
            tvCode1.setBackground(black);
            tvCode2.setBackground(gray);
            tvCode3.setBackground(gray);
            tvCode4.setBackground(gray);
        }
        if (codes.size() == 2) {
            tvCode1.setBackground(black);
            tvCode2.setBackground(black);
            tvCode3.setBackground(gray);
            tvCode4.setBackground(gray);
        }
        if (codes.size() == 3) {
            tvCode1.setBackground(black);
            tvCode2.setBackground(black);
            tvCode3.setBackground(black);
            tvCode4.setBackground(gray);
        }
        if (codes.size() == 4) {
            tvCode1.setBackground(black);
            tvCode2.setBackground(black);
            tvCode3.setBackground(black);
            tvCode4.setBackground(black);
        }
    }

    /**
     * Nothing is reported when no listener is set. Exactly four entries report the joined code
     * through onSucess, and any other count reports onInput, including after deleting back to
     * zero.
     */
    private void callBack() {
        if (onInputListener == null){
            return;
        }
        if (codes.size() == 4){
            onInputListener.onSucess(getRoomCode());
        }else {
            onInputListener.onInput();
        }
    }

    /**
     * Shows the keyboard 200 ms later, posted on the field. Nothing happens if the input service
     * or the field is missing.
     */
    public void showSoftInput(){
        if (inputMethodManager != null && etRoomCode != null){
            etRoomCode.postDelayed(new Runnable() {
                @Override
                public void run() {
                    inputMethodManager.showSoftInput(etRoomCode, 0);
                }
            }, 200);
        }
    }

    /**
     * Joins the entries in order, so 1, 2, 3, 4 give "1234". With no entries it returns an empty
     * string.
     */
    public String getRoomCode(){
        StringBuilder sb = new StringBuilder();
        for (String code : codes){
            sb.append(code);
        }
        return sb.toString();
    }

    public interface OnInputListener{

        void onInput();

        void onSucess(String roomCode);

    }

    private OnInputListener onInputListener;

    public void setOnInputListener(OnInputListener onInputListener) {
        this.onInputListener = onInputListener;
    }
}
