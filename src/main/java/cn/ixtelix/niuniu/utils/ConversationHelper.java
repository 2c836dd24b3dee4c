package cn.ixtelix.niuniu.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ConversationHelper {
    public static void updateNotice(TextView tip, ViewGroup tipContainer, int noticeCount) {
        // Zero or negative counts hide the whole container, so no stale text stays visible.
        if (noticeCount > 0) {
            tipContainer.setVisibility(View.VISIBLE);
            tip.setText(getNoticeText(noticeCount));
        }
        else {
            tipContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Caps badge text at two digits: 42 shows "42", anything above 99 shows "99+".
     */
    public static String getNoticeText(int noticeCount) {
        return noticeCount > 99 ? "99+" : String.valueOf(noticeCount);
    }
}
