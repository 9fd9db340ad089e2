/*
 * Holds the update-prompt state that VersionUpdateManager stores as JSON: the target version and
 * APK link, the dialog title and text, a prompt status and a download status. A new object starts
 * at 0 and empty strings, which are also the values used when nothing is stored. The fields are
 * package-private so the manager can read and write them directly.
 */
package com.lemon.faceu.data;

public class VersionInfo {
    int version;
    String apkUrl;
    String title;
    String content;
    /**
     * Prompt status: showUpdatePopupIfNeeded shows the dialog at 2, marks it 3, and resets it to 0
     * once the installed version has caught up.
     */
    int status;
    /**
     * AppCoreManager turns a value of 1 back into 0 on each account set.
     */
    int downloadStatus;

    public VersionInfo() {
        version = 0;
        apkUrl = "";
        title = "";
        content = "";
        status = 0;
        downloadStatus = 0;
    }

    public void setVersion(int nVersion){
        version = nVersion;
    }

    public int getVersion(){
        return version;
    }

    public void setApkUrl(String url){
        apkUrl = url;
    }

    public String getApkUrl(){
        return apkUrl;
    }

    public void setTitle(String str){
        title = str;
    }

    public String getTitle(){
        return title;
    }

    public void setContent(String str){
        content = str;
    }

    public String getContent(){
        return content;
    }

    public void setStatus(int nStatus){
        status = nStatus;
    }

    public int getStatus(){
        return status;
    }

    public void setDownloadStatus(int nStatus){
        downloadStatus = nStatus;
    }

    public int getDownloadStatus(){
        return downloadStatus;
    }
}
