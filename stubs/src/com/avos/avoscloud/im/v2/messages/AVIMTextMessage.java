// Stand-in for LeanCloud's com.avos.avoscloud.im.v2.messages.AVIMTextMessage (type -1): a text and optional
// attributes. In the relay content the attributes are a JSON object, so whole numbers come back as Integer
// (Long past int), flags as Boolean, strings as String.
package com.avos.avoscloud.im.v2.messages;

import com.avos.avoscloud.im.v2.AVIMTypedMessage;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AVIMTextMessage extends AVIMTypedMessage {

    private String text;
    private Map<String, Object> attrs;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Map<String, Object> getAttrs() {
        return attrs;
    }

    public void setAttrs(Map<String, Object> attrs) {
        this.attrs = attrs;
    }

    @Override
    public int getMessageType() {
        return -1;
    }

    @Override
    protected void writeContent(JSONObject content) throws Exception {
        content.putOpt("text", text);
        if (attrs != null) {
            content.put("attrs", new JSONObject(attrs));
        }
    }

    @Override
    protected void readContent(JSONObject content) throws Exception {
        text = content.optString("text", null);
        JSONObject json = content.optJSONObject("attrs");
        if (json != null) {
            attrs = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = json.get(key);
                attrs.put(key, value == JSONObject.NULL ? null : value);
            }
        }
    }
}
