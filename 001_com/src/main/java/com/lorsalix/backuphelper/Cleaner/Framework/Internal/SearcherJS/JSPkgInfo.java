/*
 * Plain holder for one package entry; JSLightSearcher looks it up by id in extPkgQuery and checks
 * its pkg code against installed apps.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherJS;

/**
 * JS 包信息
 */
public class JSPkgInfo {
    public int id; // 包id
    public long pkg; // 包名编码
    public String dirs; // 此包名关联的目录集合
    public int sysflag;
    public int isIntegrity; // 预查询的包名信息是否完整

    public JSPkgInfo() {
    }

    public JSPkgInfo(int id, long pkg, String dirs) {
        this.id = id;
        this.pkg = pkg;
        this.dirs = dirs;
    }
}
