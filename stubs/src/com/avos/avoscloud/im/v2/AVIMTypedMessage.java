// Stand-in for LeanCloud's com.avos.avoscloud.im.v2.AVIMTypedMessage: a message of a type (-1 text, -2 image).
// Its content on the relay is this stand-in's own JSON: {"type": <type>, ...the fields of the type}.
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.im.v2.messages.AVIMImageMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

import org.json.JSONObject;

public abstract class AVIMTypedMessage extends AVIMMessage {

    private static final String TYPE = "type";

    public abstract int getMessageType();

    /** Puts the fields of this type into the content; may upload what they refer to. */
    protected abstract void writeContent(JSONObject content) throws Exception;

    protected abstract void readContent(JSONObject content) throws Exception;

    String encode() throws Exception {
        JSONObject content = new JSONObject();
        content.put(TYPE, getMessageType());
        writeContent(content);
        return content.toString();
    }

    static AVIMTypedMessage decode(String text) throws Exception {
        JSONObject content = new JSONObject(text);
        AVIMTypedMessage message = content.getInt(TYPE) == -2 ? new AVIMImageMessage() : new AVIMTextMessage();
        message.readContent(content);
        return message;
    }
}
