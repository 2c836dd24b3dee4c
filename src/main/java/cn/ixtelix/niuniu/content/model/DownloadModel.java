/*
 * Holds a file URL, name and expiry behind getters only; nothing here assigns these fields.
 */
package cn.ixtelix.niuniu.content.model;

public class DownloadModel {
    private String file_url;
    private long expire;
    private String name;

    public String getFile_url() {
        return file_url;
    }


    public long getExpire() {
        return expire;
    }

    public String getName() {
        return name;
    }
}
