package cn.ixtelix.niuniu.utils.leancloud;

import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

/**
 * One-line previews of messages, for the conversation list and notifications.
 */
public class AVIMMessageHelper {

    /**
     * The text of a text message, else the label MessageAdapter shows for the type. A call notice
     * has no text and gives null.
     */
    public static String toSimpleMessage(AVIMMessage message) {
        if (message instanceof AVIMTypedMessage) {
            switch (((AVIMTypedMessage) message).getMessageType()) {
                case -1:
                    return ((AVIMTextMessage) message).getText();
                case -2:
                    return "[图片]";
                case -3:
                    return "[语音]";
                case -4:
                    return "[视频]";
                case -5:
                    return "[位置]";
                case -6:
                    return "[文件]";
            }
        }
        return "[未知消息类型]";
    }
}
