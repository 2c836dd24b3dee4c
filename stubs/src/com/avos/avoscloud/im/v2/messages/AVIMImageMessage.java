// Stand-in for LeanCloud's com.avos.avoscloud.im.v2.messages.AVIMImageMessage (type -2): an image whose bytes
// its AVFile gives, from the local file for the sender, else from the URL the relay content carries. Sending
// it uploads the image to the replacement server first.
package com.avos.avoscloud.im.v2.messages;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AVIMImageMessage extends AVIMTypedMessage {

    private AVFile file;

    public AVIMImageMessage() {
    }

    public AVIMImageMessage(String localPath) throws IOException {
        if (!new File(localPath).isFile()) {
            throw new FileNotFoundException(localPath);
        }
        file = new AVFile(null, localPath);
    }

    public AVFile getAVFile() {
        return file;
    }

    @Override
    public int getMessageType() {
        return -2;
    }

    @Override
    protected void writeContent(JSONObject content) throws Exception {
        file.save();
        content.put("url", file.getUrl());
    }

    @Override
    protected void readContent(JSONObject content) throws Exception {
        file = new AVFile(content.getString("url"), null);
    }
}
