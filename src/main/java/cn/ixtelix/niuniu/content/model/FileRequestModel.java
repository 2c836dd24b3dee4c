/*
 * Carries a filename, uid, size and name, set once in the constructor and read through getters.
 * Size is a String, not a number, so it needs parsing before any arithmetic.
 */
package cn.ixtelix.niuniu.content.model;

public class FileRequestModel {
    private String filename;
    private String uid;
    private String size;
    private String name;

    public FileRequestModel(String filename, String uid, String size, String name) {
        this.filename = filename;
        this.uid = uid;
        this.size = size;
        this.name = name;
    }

    public String getFilename() {
        return filename;
    }

    public String getUid() {
        return uid;
    }

    public String getSize() {
        return size;
    }

    public String getName() {
        return name;
    }

}
