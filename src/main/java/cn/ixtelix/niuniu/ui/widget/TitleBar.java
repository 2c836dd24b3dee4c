package cn.ixtelix.niuniu.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixtelix.niuniu.R;

/**
 * The app's own title bar: an optional back button and buttons on the left, the title in the
 * middle, text and icon buttons on the right, and a search input ("post layer") that can take the
 * title's place.
 */
public class TitleBar extends RelativeLayout {

    private LinearLayout mLeft;
    private LinearLayout mRight;
    private TextView mTitle;
    private EditText mSearch;
    private int mTextColor;
    private SearchBarListener mSearchBarListener;

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.widget_title_bar, this, true);
        mLeft = (LinearLayout) findViewById(R.id.title_bar_left);
        mRight = (LinearLayout) findViewById(R.id.title_bar_right);
        mTitle = (TextView) findViewById(R.id.title_bar_title);
        mSearch = (EditText) findViewById(R.id.title_bar_search);
        mTextColor = getResources().getColor(R.color.white);
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.title_bar_height));
        // A layout or a screen may give its own background; otherwise the bar has the app colour.
        if (getBackground() == null) {
            setBackgroundResource(R.color.primary);
        }
        mSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mSearchBarListener != null) {
                    mSearchBarListener.onEditChange(s.toString());
                }
            }
        });
        mSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key, or Enter (reported on key down and again on key up).
                if (actionId == EditorInfo.IME_ACTION_SEARCH || event != null) {
                    boolean submit = event == null || event.getAction() == KeyEvent.ACTION_DOWN;
                    if (submit && mSearchBarListener != null) {
                        mSearchBarListener.onSearch(v.getText().toString());
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * With showBack, a back button on the left finishes the activity.
     */
    public void bindActivity(final Activity activity, boolean showBack) {
        bindActivity(activity, showBack, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    public void bindActivity(Activity activity, boolean showBack, View.OnClickListener onBack) {
        if (showBack) {
            mLeft.addView(newTextButton(getContext().getString(R.string.title_bar_back), onBack), 0);
        }
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    /**
     * Colours the title and the text buttons.
     */
    public void setTitleTextColor(int color) {
        mTextColor = color;
        mTitle.setTextColor(color);
        for (LinearLayout side : new LinearLayout[]{mLeft, mRight}) {
            for (int i = 0; i < side.getChildCount(); i++) {
                if (side.getChildAt(i) instanceof TextView) {
                    ((TextView) side.getChildAt(i)).setTextColor(color);
                }
            }
        }
    }

    /**
     * A text button on the right.
     */
    public void addText(String text, View.OnClickListener listener) {
        mRight.addView(newTextButton(text, listener));
    }

    /**
     * A text button on the right in its own colour.
     */
    public void addText(String text, View.OnClickListener listener, int color) {
        TextView button = newTextButton(text, listener);
        button.setTextColor(color);
        mRight.addView(button);
    }

    /**
     * An icon button on the right.
     */
    public void addButton(int iconRes, View.OnClickListener listener) {
        addButton(iconRes, listener, false);
    }

    /**
     * An icon button, on the left when left is true, else on the right.
     */
    public void addButton(int iconRes, View.OnClickListener listener, boolean left) {
        int size = getResources().getDimensionPixelSize(R.dimen.title_bar_height);
        ImageView button = new ImageView(getContext());
        button.setImageResource(iconRes);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setPadding(size / 4, size / 4, size / 4, size / 4);
        button.setOnClickListener(listener);
        (left ? mLeft : mRight).addView(button, new LinearLayout.LayoutParams(size, size));
    }

    private TextView newTextButton(String text, View.OnClickListener listener) {
        int padding = getResources().getDimensionPixelSize(R.dimen.title_bar_height) / 4;
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextSize(16);
        button.setTextColor(mTextColor);
        button.setGravity(Gravity.CENTER);
        button.setPadding(padding, 0, padding, 0);
        button.setOnClickListener(listener);
        button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return button;
    }

    /**
     * True while the search input is open.
     */
    public boolean isSearch() {
        return mSearch.getVisibility() == View.VISIBLE;
    }

    /**
     * Opens the search input in place of the title, with the keyboard, and reports its changes and
     * submits to listener.
     */
    public void openPostLayer(SearchBarListener listener) {
        mSearchBarListener = listener;
        mTitle.setVisibility(View.GONE);
        mSearch.setVisibility(View.VISIBLE);
        mSearch.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(mSearch, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Closes the search input and tells the listener; does nothing when it is not open.
     */
    public void closePostLayer() {
        if (!isSearch()) {
            return;
        }
        mSearch.setVisibility(View.GONE);
        mTitle.setVisibility(View.VISIBLE);
        if (mSearchBarListener != null) {
            mSearchBarListener.onCloseInput();
        }
    }

    public interface SearchBarListener {
        void onEditChange(String text);

        void onSearch(String text);

        void onCloseInput();
    }
}
