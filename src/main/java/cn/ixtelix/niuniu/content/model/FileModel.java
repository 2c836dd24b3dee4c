/*
 * Holds a file's id, owner uid, size, URL, name and timestamp, each set once in the constructor
 * and read through getters. Size is kept as a String, so a caller must parse it before comparing
 * sizes numerically.
 */
package cn.ixtelix.niuniu.content.model;

public class FileModel {
    private String id;
    private String uid;
    private String size;
    private String file_url;
    private String name;
    private long timestamp;

    public FileModel(String id, String uid, String size, String file_url, String name, long timestamp) {
        this.id = id;
        this.uid = uid;
        this.size = size;
        this.file_url = file_url;
        this.name = name;
        this.timestamp = timestamp;
    }

    public String getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public String getSize() {
        return size;
    }

    public String getFile_url() {
        return file_url;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
