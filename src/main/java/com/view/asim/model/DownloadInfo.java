/*
 * Carries one download's progress to DownloadFileHandler: how far it has got, the total, the list
 * row position, and the uniID that ties a message to its handler. There is no status field; the
 * status constants travel separately in Message.what.
 */
package com.view.asim.model;

public class DownloadInfo {
    /**
     * DownloadFileHandler handles the codes 2 to 5; code 1 has no branch there.
     */
    public static final int DOWNLOADSTATUS_UNDOWNLOAD = 0X01;
    public static final int DOWNLOADSTATUS_DOWNLOADING = 0X02;
    public static final int DOWNLOADSTATUS_DOWNLOADED = 0X03;
    public static final int DOWNLOADSTATUS_DECRYP = 0X04;
    public static final int DOWNLOADSTATUS_ERR = 0X05;
    long currentProgerss;
    /**
     * Denominator of the displayed percentage, which is currentProgerss divided by total, times
     * 100.
     */
    long total;
    int pos;
    String uniID;// 作为点击下载标记
    
    public String getUniID() {
        return uniID;
    }

    public void setUniID(String uniID) {
        this.uniID = uniID;
    }

    public long getCurrentProgerss() {
        return currentProgerss;
    }

    public void setCurrentProgerss(long currentProgerss) {
        this.currentProgerss = currentProgerss;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public DownloadInfo(long currentProgerss, long total, int pos,String id) {
        this.currentProgerss = currentProgerss;
        this.total = total;
        this.pos = pos;
        this.uniID=id;
    }
}
