/*
 * Callback base class tied to one package name. Subclasses must implement onSuccess,
 * onUpdateProgress and onFailure; the other hooks do nothing by default. TaskManager gives each
 * TaskAssign a subclass that turns every call into a handler message tagged with getPackageName().
 */
package com.nearme.gamecenter.open.core.download;

import java.io.File;

public abstract class TaskListener {

    /**
     * Set by TaskManager before the listener is handed to a TaskAssign, so every message a
     * callback sends names its package.
     */
    private String packageName;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void onPreTask() {
    }

    public abstract void onSuccess();

    public abstract void onUpdateProgress(double addSize, double downloadedSize, double totalSize);

    public void resumeTask() {
    }

    public void pauseTask() {
    }

    public void onFileExist(File file) {
    }

    public void onBeforeExecute() {
    }

    public abstract void onFailure(Exception ex);

}
