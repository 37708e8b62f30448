package com.mellario.receiver;

/**
 * 应用安装卸载监听器。
 */
public interface PackageListener {

    /**
     * 应用程序添加事件。
     */
    public void onPackageAdded(String packageName, int versionCode);

    /**
     * 应用程序删除事件。
     */
    public void onPackageRemoved(String packageName, int versionCode, int newVersionCode);
}
