package cn.ixtelix.niuniu.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.content.cache.ConversationCache;
import cn.ixtelix.niuniu.content.database.NewConversationManager;
import cn.ixtelix.niuniu.content.model.AccountModel;
import cn.ixtelix.niuniu.content.model.MemberModel;
import cn.ixtelix.niuniu.content.model.UserModel;
import cn.ixtelix.niuniu.ui.activity.ChatActivity;
import cn.ixtelix.niuniu.utils.image.ImageLoaderHelper;
import cn.ixtelix.niuniu.utils.leancloud.AVIMMessageHelper;

import com.avos.avoscloud.im.v2.AVIMMessage;

import java.util.ArrayList;
import java.util.List;

public class NotificationUtils {
    public static void notify(Context context, CharSequence title, CharSequence text, CharSequence ticker, Intent intent, int id) {
        notify(context, title, text, ticker, intent, id, null);
    }

    public static void notify(Context context, CharSequence title, CharSequence text, CharSequence ticker, Intent intent, int id, Bitmap bitmap) {
        NotificationCompat.Builder builder = createBuilder(context, title, text, ticker, intent, id);
        if (bitmap != null)
            builder.setLargeIcon(bitmap);
        // Lights, vibration and sound are bit flags combined into one defaults value.
        int defaults = Notification.DEFAULT_LIGHTS;   //设置默认闪灯
        defaults |= Notification.DEFAULT_VIBRATE;     //设置默认震动
        defaults |= Notification.DEFAULT_SOUND;       //设置默认声音
        builder.setDefaults(defaults);
        getNotificationManager(context).notify(id, builder.build());
    }

    /**
     * The request code is the notification id, so each notification keeps its own PendingIntent.
     * FLAG_UPDATE_CURRENT rewrites its extras with the latest intent for that id.
     */
    private static NotificationCompat.Builder createBuilder(Context context, CharSequence title, CharSequence text, CharSequence ticker, Intent intent, int id) {
        return new NotificationCompat.Builder(context)
                //set icon and text for notification panel
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(ticker)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void notifyUserConversation(final Context context, String id, UserModel user, AVIMMessage message) {
        // Read first so the text can carry a "[N条]" prefix when more than one message is pending,
        // capped at "99+".
        int noticeCount = ConversationCache.getNotice(id);
        ArrayList<AccountModel> list = new ArrayList<>();
        boolean isGroup = false;
        // Members from the local conversation store define the chat target, and more than two
        // members marks it as a group. Without a stored list, only the sender is passed.
        List<MemberModel> membersList = NewConversationManager.createInstance().getMembers(context, id);
        if (!membersList.isEmpty()) {
            if (membersList.size() > 2)
                isGroup = true;
            for (MemberModel memberModel : membersList) {
                AccountModel accountModel = memberModel.getUserModel();
                list.add(accountModel);
            }


        } else {
            AccountModel accountModel = new AccountModel(user.getUid(), user.getNickname(), user.getPhotoUrl());
            list.add(accountModel);
        }
        final Intent intent = new ChatActivity.Builder(context, id, list, isGroup).create();
        String title = user.getNickname();
        String text = AVIMMessageHelper.toSimpleMessage(message);
        // The ticker is built before the count prefix, so it never shows the count.
        String ticker = title + ":" + text;
        if (noticeCount > 1)
            text = "[" + ConversationHelper.getNoticeText(noticeCount) + "条]" + text;
        // The notification id is the hash of the conversation id, so a new message replaces the
        // earlier one for that conversation. Distinct ids with equal hashes also replace each
        // other.
        notifyWithImage(context, user.getPhotoUrl(), title, text, ticker, intent, id.hashCode());
    }

    public static void notifyVideoChat(final Context context, UserModel userModel, String id) {
        ArrayList<AccountModel> list = new ArrayList<>();
        boolean isGroup = false;
        List<MemberModel> membersList = NewConversationManager.createInstance().getMembers(context, id);
        if (!membersList.isEmpty()) {
            if (membersList.size() > 2)
                isGroup = true;
            for (MemberModel memberModel : membersList) {
                AccountModel accountModel = memberModel.getUserModel();
                list.add(accountModel);
            }
        }else {
            AccountModel accountModel = new AccountModel(userModel.getUid(), userModel.getNickname(), userModel.getPhotoUrl());
            list.add(accountModel);
        }
        final Intent intent = new ChatActivity.Builder(context, id, list, isGroup).create();
        String title = userModel.getNickname();
        String text = "向你发起了通话";
        // The ticker is empty for call invitations.
        notifyWithImage(context, userModel.getPhotoUrl(), title, text, "", intent, id.hashCode());
    }

    /**
     * With an empty or null URL the notification posts at once without a large icon. Otherwise it
     * posts only when the bitmap callback fires.
     */
    public static void notifyWithImage(final Context context, String imageUrl, final CharSequence title, final CharSequence text, final CharSequence ticker, final Intent intent, final int id) {
        if (TextUtils.isEmpty(imageUrl))
            notify(context, title, text, ticker, intent, id);
        else {
            ImageLoaderHelper.build().fromUrl(imageUrl).getBitmap(new ImageLoaderHelper.BitmapCallback() {
                @Override
                public void onGetBitmap(Bitmap bitmap) {
                    NotificationUtils.notify(context, title, text, ticker, intent, id, bitmap);
                }
            });
        }
    }

    public static void clearNotification(Context context, String id) {
        // Pass the same conversation id string used when notifying, since the id is its hash.
        getNotificationManager(context).cancel(id.hashCode());
    }

    public static void clearAllNotification(Context context) {
        // Cancels every notification this app has posted, not only chat ones.
        getNotificationManager(context).cancelAll();
    }

    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
