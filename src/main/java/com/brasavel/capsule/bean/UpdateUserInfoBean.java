/*
 * Data holder for a user-info update: an integer upload indicator and a file URL string, each set
 * and read through plain accessors.
 */
package com.brasavel.capsule.bean;

public class UpdateUserInfoBean {
    private int isUploadFile;
    private String fileUrl;

    public int getIsUploadFile() {
        return isUploadFile;
    }

    public void setIsUploadFile(int isUploadFile) {
        this.isUploadFile = isUploadFile;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
