/*
 * Reads a file or folder's metadata once, in the constructor, and keeps it as fixed display
 * values: name, parent path, pinyin forms for sorting, type, icon, size and modified time, each
 * raw value paired with a formatted string. The values come from java.io.File at construction and
 * are never refreshed, so a changed file needs a new FileInfo. Helper classes supply the pinyin,
 * type, size text and icon, and equals compares the stored values field by field.
 */
package com.view.asim.model;

import com.view.asim.R;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.utils.CharacterParser;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.FileUtil;

import java.io.File;

/**
 * 文件相关信息:图标,是否文件夹,文件名称,大小,修改时间,拼音,拼音首字母,拼音首个大写字母
 */
public class FileInfo {

    //图标
    private int imageResID;
    //文件上级目录
    private String parentabsPath;
    //文件全路径
    private String absPath;
    //文件名称
    private String name;
    //是文件夹
    private boolean isDir;
    //文件格式
    private String type;
    //文件大小字节值
    private long longSize;
    //文件大小格式化后值
    private String strSize;
    //文件最后修改时间毫秒值
    private long longTime;
    //文件最后修改时间格式化后值
    private String strTime;
    //拼音
    private String namepy;
    //拼音首字母
    private String nameFirstChar = null;
    //拼音首个大写字母
    private String sortLetters = null;


    /**
     * The path need not exist: File reports a missing path as not a directory, with length 0 and
     * modified time 0.
     */
    public FileInfo(String path) {

        this.absPath = path;

        File fileIn = new File(this.absPath);
        //文件夹路径
        this.parentabsPath = fileIn.getParent();
        //文件名称
        this.name = fileIn.getName();
        //拼音
        this.namepy = CharacterParser.getPingYin(this.name);
        //拼音首字母
        this.nameFirstChar = CharacterParser.getPinYinHeadChar(this.name);
        //拼音首个大写字母
        this.sortLetters = "#";
        // sortLetters stays "#" unless the pinyin's first character, upper-cased, is a letter A to
        // Z. For example, pinyin starting with "b" gives "B", while pinyin starting with "3" or a
        // symbol keeps "#". The null and blank checks come before substring so it never runs on
        // empty text.
        if (this.namepy != null && (!this.namepy.isEmpty()) && (!"".equals(this.namepy.trim()))) {
            //拼音首个大写字母
            String sortString = this.namepy.substring(0, 1).toUpperCase();
            if (sortString.matches("[A-Z]")) {
                this.sortLetters = sortString.toUpperCase();
            }
        }
        //文件夹
        this.isDir = fileIn.isDirectory();
        //文件类型
        this.type = FileUtil.getFileType(this.name, this.isDir);
        //文件修改时间
        this.longTime = fileIn.lastModified();
        this.strTime = DateUtil.getDate(this.longTime, "yyyy-MM-dd HH:mm:ss");
        // Files get their byte length and a formatted size. Directories get size 0 and a text
        // built from FileUtil.getDirs plus a string resource, which needs ApplicationContext to be
        // set up first.
        if (!this.isDir) {
            //大小
            this.longSize = fileIn.length();
            this.strSize = FileUtil.longSizeToStr(this.longSize);
        } else {
            this.longSize = 0;
            this.strSize = FileUtil.getDirs(this.absPath) + ApplicationContext.get().getString(R.string.file_count_ex);
        }
        //图标
        this.imageResID = FileUtil.getImageResId(this.type);
    }

    public int getImageResID() {
        return imageResID;
    }

    public String getParentabsPath() {
        return parentabsPath;
    }

    public String getAbsPath() {
        return absPath;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public long getLongSize() {
        return longSize;
    }

    public String getStrSize() {
        return strSize;
    }

    public long getLongTime() {
        return longTime;
    }

    public String getStrTime() {
        return strTime;
    }

    public boolean isDir() {
        return isDir;
    }

    public String getNamepy() {
        return namepy;
    }

    public String getNameFirstChar() {
        return nameFirstChar;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    /**
     * 比较FileInfo
     *
     * @return boolean
     */
    public boolean equals(FileInfo fileInfoT) {

        if (fileInfoT == null) {
            return false;
        }
        if (this.getAbsPath().equals(fileInfoT.getAbsPath())
                && this.getImageResID() == fileInfoT.getImageResID()
                && this.getLongSize() == fileInfoT.getLongSize()
                && this.getLongTime() == fileInfoT.getLongTime()
                && this.getName().equals(fileInfoT.getName())
                && this.getNameFirstChar().equals(fileInfoT.getNameFirstChar())
                && this.getNamepy().equals(fileInfoT.getNamepy())
                && this.getParentabsPath().equals(fileInfoT.getParentabsPath())
                && this.getSortLetters().equals(fileInfoT.getSortLetters())
                && this.getStrSize().equals(fileInfoT.getStrSize())
                && this.getStrTime().equals(fileInfoT.getStrTime())
                && this.getType().equals(fileInfoT.getType())) {
            return true;
        } else {
            return false;
        }
    }
}
