package cn.ixtelix.niuniu.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import cn.ixtelix.niuniu.R;

/**
 * Shows "length/max" for a bound EditText, in another colour once the text is over the limit.
 */
public class EditTextCounter extends TextView {

    private EditText mEditText;
    private int mMaxLength;

    public EditTextCounter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindEditText(EditText editText, int maxLength) {
        mEditText = editText;
        mMaxLength = maxLength;
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                update();
            }
        });
        update();
    }

    private void update() {
        setText(mEditText.length() + "/" + mMaxLength);
        setTextColor(getResources().getColor(isValid() ? R.color.gray_60 : R.color.paint_red));
    }

    /**
     * True when the text is within the limit, or when no EditText was bound (no limit).
     */
    public boolean isValid() {
        return mEditText == null || mEditText.length() <= mMaxLength;
    }
}
