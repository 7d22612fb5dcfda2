/*
 * Plain holder for a version string, its description and a release date kept as a long, with no
 * behavior beyond getters and setters.
 */
package com.brirodor.smslater.domain;

public class VersionInfo {

    String version; //版本号
    String desc;     //版本描述
    /**
     * releaseDate stays 0 until setReleaseDate is called.
     */
    long releaseDate;

    public String getDesc() {
        return desc;
    }

    public long getReleaseDate() {
        return releaseDate;
    }

    public String getVersion() {
        return version;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setReleaseDate(long releaseDate) {
        this.releaseDate = releaseDate;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
