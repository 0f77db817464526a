/*
 * Only id has a setter, so versionCode, versionName, url and introduce are fixed by the
 * five-argument constructor. The empty constructor leaves them null, with versionCode 0. The id
 * stays null until DBUpgradeDao's insert copies the row id in.
 */
package com.lantalin.secure.app.db;

/**
 * Entity registered in DaoSession with DBUpgradeDao: the newest release that the server offered,
 * also parsed from the version check.
 */
public class DBUpgrade {

    private Long id;
    private int versionCode;
    private String versionName;
    private String url;
    private String introduce;

    public DBUpgrade() {
    }

    public DBUpgrade(Long id, int versionCode, String versionName, String url, String introduce) {
        this.id = id;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.url = url;
        this.introduce = introduce;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getUrl() {
        return url;
    }

    public String getIntroduce() {
        return introduce;
    }
}
