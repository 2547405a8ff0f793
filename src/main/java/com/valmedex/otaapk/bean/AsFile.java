package com.valmedex.otaapk.bean;

/** An update row of the update server: fileType 1 is an app, 2 an OS package. */
public class AsFile extends AsDelApp {
    /**
     * path is joined to server_url; its last segment names the downloaded file. AppTest compares
     * osVer with the installed version.
     */
    public String fileName, fileType, osVer, path, content;

    public String getFileName() {
        return fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public String getOsVer() {
        return osVer;
    }

    public String getPath() {
        return path;
    }

    public String getContent() {
        return content;
    }
}
