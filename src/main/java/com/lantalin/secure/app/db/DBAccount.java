/*
 * Plain entity for an account row handled by DBAccountDao, holding an id, username, related name
 * and a creation time kept as a string.
 */
package com.lantalin.secure.app.db;

public class DBAccount {

    private Long id;
    private String username;
    private String relatedName;
    private String createTime;

    public DBAccount() {
    }

    /**
     * Id-only constructor; the other fields stay null.
     */
    public DBAccount(Long id) {
        this.id = id;
    }

    /**
     * Full constructor; every value is stored as given, with no checks or copying.
     */
    public DBAccount(Long id, String username, String relatedName, String createTime) {
        this.id = id;
        this.username = username;
        this.relatedName = relatedName;
        this.createTime = createTime;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getRelatedName() {
        return relatedName;
    }

    public void setRelatedName(String relatedName) {
        this.relatedName = relatedName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

}
