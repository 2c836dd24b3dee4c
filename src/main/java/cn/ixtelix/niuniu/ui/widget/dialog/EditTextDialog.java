/*
 * Builds a text-entry AlertDialog around an inflated EditText and EditTextCounter, with a cancel
 * button, a back-key handler and an optional confirm button. Builder wraps an AlertDialog.Builder
 * and binds the views in its constructor, so its setters act at once and may be called in any
 * order before show(). On confirm, OnFinishListener checks length and emptiness. On failure it
 * sets the Dialog's mShowing flag false through reflection, so the click leaves the dialog open.
 * Cancel and back set the flag true again.
 */
package cn.ixtelix.niuniu.ui.widget.dialog;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.ui.activity.ActivityHelper;
import cn.ixtelix.niuniu.ui.widget.EditTextCounter;
import cn.ixtelix.niuniu.utils.YoYoHelper;

import java.lang.reflect.Field;

public class EditTextDialog extends AlertDialog {


    private EditTextDialog(Context context) {
        super(context);
    }

    /**
     * Reads mShowing from the class two superclasses above AlertDialog and writes it on this
     * dialog; on any reflection failure it prints the trace and leaves the flag as it was.
     */
    private static void setCloseDialog(DialogInterface dialogInterface, boolean shouldClose) {
        try {
            Field field = AlertDialog.class.getSuperclass().getSuperclass().getDeclaredField(
                    "mShowing");
            field.setAccessible(true);
            // 通过Dialog的mShowing变量控制点击按钮后对话框是否关闭
            field.set(dialogInterface, shouldClose);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the views again by id on the dialog that fired the click, not through the Builder.
     */
    public static abstract class OnFinishListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            AlertDialog alertDialog = (AlertDialog) dialog;
            EditText edit = (EditText) alertDialog.findViewById(R.id.edit_text);
            EditTextCounter counter = (EditTextCounter) alertDialog.findViewById(R.id.etc_counter);
            if (!counter.isValid()) {
                // 字数超出限制，摇晃EditText
                setCloseDialog(dialog, false);
                ActivityHelper.showToast(alertDialog.getContext(),"字数超出限制");
                YoYoHelper.shake(edit);
                return;
            }
            // 不取出Value的whiteSpace（有意义）
            String value = edit.getText().toString();
            // Only zero length is rejected, so two spaces (length 2) pass; after both checks the
            // isValid passed to onFinish is always true.
            if (value.length() == 0) {
                // 不能为空，摇晃EditText
                setCloseDialog(dialog, false);
                ActivityHelper.showToast(alertDialog.getContext(),"填写不能为空");
                YoYoHelper.shake(edit);
                return;
            }
            // 将内容和是否合法传递给onFinish()
            onFinish(value, !TextUtils.isEmpty(value) && counter.isValid());
            // 允许关闭dialog
            setCloseDialog(dialog, true);
        }

        /**
         * @param value   EditText的值
         * @param isValid 是否合法
         */
        public abstract void onFinish(String value, boolean isValid);
    }

    /**
     * The wrapped builder collects the title and buttons, while hint, text, line and size settings
     * go straight to the bound views and show up in the dialog that show() creates.
     */
    public static class Builder {
        private AlertDialog.Builder mBuilder;
        @Bind(R.id.edit_text)
        EditText mEditText;
        @Bind(R.id.etc_counter)
        EditTextCounter mCounter;

        /**
         * Targets API 16 because View.setBackground appears there; the rounded white drawable is
         * tinted translucent black before it becomes the EditText background.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public Builder(Context context) {
            GradientDrawable drawable = (GradientDrawable) context.getResources().getDrawable(R.drawable.bg_round_rectangle_white);
            drawable.setColor(context.getResources().getColor(R.color.black_alpha_24));

            mBuilder = new AlertDialog.Builder(context);
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_text, null);
            ButterKnife.bind(this, view);
            mEditText.setBackground(drawable);
            mBuilder.setView(view)
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Sets the flag back to true, so a dialog held open by a failed
                            // confirm can still be cancelled.
                            setCloseDialog(dialog, true);
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Back also restores the flag; returning false leaves the key to the
                            // dialog's default handling.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                setCloseDialog(dialog, true);
                            }
                            return false;
                        }
                    });
        }

        public EditTextDialog.Builder setTitle(CharSequence title) {
            mBuilder.setTitle(title);
            return this;
        }

        public EditTextDialog.Builder setTitle(int titleId) {
            mBuilder.setTitle(titleId);
            return this;
        }

        public EditTextDialog.Builder setHint(CharSequence hint) {
            mEditText.setHint(hint);
            return this;
        }

        public EditTextDialog.Builder setHint(int resId) {
            mEditText.setHint(resId);
            return this;
        }

        public EditTextDialog.Builder setText(CharSequence text) {
            mEditText.setText(text);
            return this;
        }

        public EditTextDialog.Builder setMaxLines(int maxLines) {
            mEditText.setSingleLine(false);
            mEditText.setMaxLines(maxLines);
            return this;
        }

        /**
         * Only the counter enforces the limit; the EditText itself is not capped, and a confirm is
         * refused while counter.isValid() is false.
         */
        public EditTextDialog.Builder setMaxLength(int maxLength) {
            mCounter.bindEditText(mEditText, maxLength);
            return this;
        }

        public EditTextDialog.Builder setOnFinishListener(OnFinishListener onFinishListener) {
            mBuilder.setPositiveButton("确认", onFinishListener);
            return this;
        }

        public EditTextDialog.Builder setEditHeight(int height) {
            ViewGroup.LayoutParams layoutParams = mEditText.getLayoutParams();
            layoutParams.height = height;
            mEditText.setLayoutParams(layoutParams);
            return this;
        }

        public EditTextDialog.Builder setInputType(int type) {
            mEditText.setInputType(type);
            return this;
        }

        /**
         * Focus and the visible soft-input state are set before showing, so the keyboard opens on
         * the field.
         */
        public void show() {
            mEditText.requestFocus();
            AlertDialog dialog = mBuilder.create();
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
        }
    }
}
