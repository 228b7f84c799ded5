/*
 * Tracks one game's download or install state and renders it as an icon and a label. The
 * constructor copies the game's package name and version code and builds a DownloadInfo.
 * parseViewRoot binds the two views, parseStatus derives currentStatus from a
 * SimpleDownloadManager, and display writes the matching drawable and text. display dereferences
 * icon and text, so parseViewRoot must run before it.
 */
package com.nearme.gamecenter.open.core.model;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nearme.gamecenter.download.DownloadInfo;
import com.nearme.gamecenter.download.DownloadManager;
import com.nearme.gamecenter.download.SimpleDownloadManager;
import com.nearme.gamecenter.open.core.util.GetResource;

public class RankDownloadStatusHolder {
    public ImageView icon;
    public TextView text;
    /**
     * Starts as FAILED, which display renders as the download prompt. If percent is above zero, it
     * shows the percentage instead. This value stays whenever parseStatus finds no matching state.
     */
    public DownloadManager.DownloadStatus currentStatus = DownloadManager.DownloadStatus.DOWNLOAD_STATUS_FAILED;
    public String packageName;
    public int versionCode;
    /**
     * Progress value that display formats with a percent sign, for example 45 becomes "45%".
     */
    public int percent = 0;
    public DownloadInfo downloadInfo;
    public Game game;
    /**
     * Read only by display, for the CANCEL and UNINSTALL states. It decides between the update
     * prompt and the download prompt.
     */
    public boolean hasUpdate = false;
    public volatile boolean hasPatchUpdate = false;// 客户端是否有patch可升级
    public int patchSize;

    public RankDownloadStatusHolder(Game game) {
        this.packageName = game.packageName;
        this.versionCode = game.versionCode;
        this.game = game;
        // Built once per holder and passed to every download manager query in parseStatus.
        this.downloadInfo = new DownloadInfo(game.packageName, game.downloadUrl,
                game.iconUrl, game.name, game.size, game.id);
    }

    /**
     * Looks up both views by resource name inside the given row and returns this, so it can be
     * chained after the constructor.
     */
    public RankDownloadStatusHolder parseViewRoot(ViewGroup viewRoot) {
        icon = (ImageView) viewRoot.findViewById(GetResource.getIdResource("game_download_status_icon"));
        text = (TextView) viewRoot.findViewById(GetResource.getIdResource("game_download_status_text"));
        return this;
    }

    /**
     * Checks states in priority order: a finished download, then an active download, then an
     * installed package. If none applies, currentStatus keeps its previous value.
     */
    public void parseStatus(SimpleDownloadManager downloadManager) {
        if (downloadManager.hasFinished(downloadInfo)) {
            currentStatus = DownloadManager.DownloadStatus.DOWNLOAD_STATUS_FINISHED;
        } else if (downloadManager.isDownloading(downloadInfo)) {
            // An active download is given PAUSED, which display shows with the continue icon and
            // label. percent is refreshed from the manager here only.
            currentStatus = DownloadManager.DownloadStatus.DOWNLOAD_STATUS_PAUSED;
            percent = downloadManager.getDownloadingPercent(downloadInfo);
        } else {
            SimpleDownloadManager.GamePackageInfo packageInfo = null;
            // Package info is looked up in the manager's cache first. Otherwise it is read from
            // the phone and added to the cache, so later rows skip the phone lookup.
            if (downloadManager.containsPackage(packageName)) {
                packageInfo = downloadManager.getGamePackageInfo(packageName);
            } else {
                packageInfo = downloadManager.getGameInfoFromPhone(packageName);
                if (packageInfo != null) {
                    downloadManager.addGamePackageInfo(packageInfo);
                }
            }
            if (packageInfo != null) {
                // For example, a game with versionCode 12 and an installed version 10 becomes
                // UPDATE. An installed version of 12 or 13 becomes INSTALLED.
                if (versionCode > packageInfo.versionCode) {
                    currentStatus = DownloadManager.DownloadStatus.DOWNLOAD_STATUS_UPDATE;
                } else {
                    currentStatus = DownloadManager.DownloadStatus.DOWNLOAD_STATUS_INSTALLED;
                }
            }
        }
    }

    public void display() {
        switch (currentStatus) {
            case DOWNLOAD_STATUS_STARTED:
            case DOWNLOAD_STATUS_RESUME:
                icon.setImageResource(GetResource.getDrawableResource("game_icon_pause_selector"));
                text.setText(new StringBuilder(String.valueOf(percent)).append("%").toString());
                break;
            case DOWNLOAD_STATUS_PAUSED:
                icon.setImageResource(GetResource.getDrawableResource("game_icon_continue_selector"));
                text.setText(GetResource.getStringResource("game_download_status_jixu"));
                break;
            case DOWNLOAD_STATUS_FINISHED:
                icon.setImageResource(GetResource.getDrawableResource("game_icon_install_selector"));
                text.setText(GetResource.getStringResource("game_download_status_install"));
                break;
            case DOWNLOAD_STATUS_FAILED:
                icon.setImageResource(GetResource.getDrawableResource("game_icon_download_selector"));
                // A failed download with partial progress shows the reached percentage instead of
                // the download label.
                if (percent > 0) {
                    text.setText(new StringBuilder(String.valueOf(percent)).append("%").toString());
                } else {
                    text.setText(GetResource.getStringResource("game_download_status_xiazai"));
                }
                break;
            case DOWNLOAD_STATUS_UPDATE:
                icon.setImageResource(GetResource.getDrawableResource("game_icon_update_selector"));
                text.setText(GetResource.getStringResource("game_download_status_update"));
                break;
            case DOWNLOAD_STATUS_PREPARE:
                icon.setImageResource(GetResource.getDrawableResource("game_icon_pause_selector"));
                text.setText(GetResource.getStringResource("game_download_status_prepare"));
                break;
            case DOWNLOAD_STATUS_INSTALLED:
                icon.setImageResource(GetResource.getDrawableResource("game_icon_open_selector"));
                text.setText(GetResource.getStringResource("game_download_status_dakai"));
                break;
            case DOWNLOAD_STATUS_CANCEL:
            case DOWNLOAD_STATUS_UNINSTALL:
                // Clearing percent here means a later FAILED render shows the download label and
                // not a stale percentage.
                percent = 0;
                if (hasUpdate) {
                    icon.setImageResource(GetResource.getDrawableResource("game_icon_update_selector"));
                    text.setText(GetResource.getStringResource("game_download_status_update"));
                } else {
                    icon.setImageResource(GetResource.getDrawableResource("game_icon_download_selector"));
                    text.setText(GetResource.getStringResource("game_download_status_xiazai"));
                }
                break;
            case DOWNLOAD_STATUS_INSTALLING:
                percent = 0;
                icon.setImageResource(GetResource.getDrawableResource("game_icon_install_selector"));
                text.setText(GetResource.getStringResource("game_download_status_installing"));
                break;
            // Any other status leaves the icon and text as they were.
            default:
                break;
        }
    }
}
