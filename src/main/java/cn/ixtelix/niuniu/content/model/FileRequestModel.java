package cn.ixtelix.niuniu.content.model;

public class FileRequestModel {
    private String filename;
    private String uid;
    private String size;
    private String name;

    /**
     * The argument named file_url is stored in the filename field, so getFilename returns that
     * value.
     */
    public FileRequestModel(String file_url, String uid, String size, String name) {
        this.filename = file_url;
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
