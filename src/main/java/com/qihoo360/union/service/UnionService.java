/*
 * Background service that downloads APKs on request, watches for their installation and sends
 * download, install and summary counts through AdRequester. Clients reach it through the binder,
 * which forwards download, cancel, status and timer calls. Two receivers registered at creation
 * feed install and cancel events back in. Outstanding reports are kept in pendingTasks as
 * package&kind strings, and the asynchronous results arriving in onResult remove matching entries
 * and reset the stored counters. refreshPlugins runs on creation and again on unbind to send
 * whatever the databases still hold as pending.
 */
package com.qihoo360.union.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.util.SparseArray;
import android.widget.Toast;

import com.qihoo360.union.db.AppDao;
import com.qihoo360.union.db.AppRecord;
import com.qihoo360.union.db.DownloadObservable;
import com.qihoo360.union.db.LogDao;
import com.qihoo360.union.db.LogRecord;
import com.qihoo360.union.download.ApkItem;
import com.qihoo360.union.download.ApkObject;
import com.qihoo360.union.download.DownloadHelper;
import com.qihoo360.union.download.DownloadThread;
import com.qihoo360.union.net.ResponseListener;
import com.qihoo360.union.net.ad.AdRequester;
import com.qihoo360.union.sdk.UnionManager;
import com.qihoo360.union.utils.CommonUtils;
import com.qihoo360.union.utils.SysUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class UnionService extends Service implements ResponseListener {
    /**
     * Set in onCreate and cleared in onDestroy; the receivers and the download path read it
     * through the service.
     */
    DownloadObservable downloadStore = null;
    Context context = null;
    /**
     * Filled by refreshPlugins and PackageAddedReceiver; entries are removed only in onResult when
     * a 200 result arrives.
     */
    List pendingTasks = null; // 待上报任务，以“包名&任务类型”格式存放
    
    /**
     * Written by the binder's changeActivityStatus and reset to 0 on every bind;
     * PackageAddedReceiver only touches the watched list while this is 2.
     */
    int activityStatus = 2;
    
    ArrayList watchedPackages = null; // 下载完成待监控安装完成的包名列表
    
    /**
     * Rebuilt on each reportPendingInstalls call and read when a type 1 result with code 200
     * arrives, to reset each listed package's counters.
     */
    private ArrayList pluginPackages = null; // 批量上传日志后应该重置并更新数据库的插件包名列表
    /**
     * Set on unbind; after that, a successful type 1 result also deletes the sent rows from the
     * log table.
     */
    private boolean unbound = false; // 是否退出SDK
    
    /**
     * Keyed by item id; cancelDownload clears only an item's thread reference, not its entry.
     */
    private final SparseArray apkItems = new SparseArray();
    
    @Override
    public void onCreate() {
        super.onCreate();

        context = this;
        downloadStore = DownloadObservable.getInstance(context);
        pendingTasks = new ArrayList();
        watchedPackages = new ArrayList();
        // pendingTasks must exist before the receivers go live and before refreshPlugins runs,
        // since both add to it.
        registerReceivers();
        clearItems();
        refreshPlugins();
    }
    
    private void clearItems() {
        apkItems.clear();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A second unregister after onUnbind throws inside unregisterReceivers, where the
        // exception is swallowed.
        unregisterReceivers();
        
        context = null;
        downloadStore = null;
        binder = null;
        
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Each new binding starts at status 0 until the client sends its own status.
        activityStatus = 0;
        return binder;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        unbound = true;
        unregisterReceivers();
        // Sends the pending reports once more, as on creation.
        refreshPlugins();
        return super.onUnbind(intent);
    }
    
    /// Plugin Statistics //////////////////////////////////////////////////////
    
    /**
     * 批量上报数据以及安装情况
     */
    final void refreshPlugins() {
        // A pending row with a non-zero download-effect count is queued and reported as
        // effectDown. Otherwise a row with a non-zero install count is queued as install. Rows
        // with neither are skipped.
        List pendings = LogDao.queryPendingUpload(context);
        if(pendings != null) {
            int size = pendings.size();
            if(size > 0) {
                // Assemble cache
                pendingTasks.clear();
                for(int i=0; i<size; i++) {
                    LogRecord r = (LogRecord)pendings.get(i);
                    if(r.getEffectDown() != 0) {
                        pendingTasks.add(r.getPackageName() + "&" + "effectDown");
                        AdRequester.reportDownload(context, this, r.getPackageName());
                    } else if(r.getInstall() != 0) {
                        pendingTasks.add(r.getPackageName() + "&" + "install");
                        AdRequester.reportInstall(context, this, r.getPackageName());
                    }
                }
            }
        }
        
        // Runs even when no pending log rows were found.
        reportPendingInstalls();
    }
    
    private void reportPendingInstalls() {
        // Apps that AppDao lists as downloaded are joined to their log rows by numeric app id.
        List notInstalleds = AppDao.queryDownloaded(getApplicationContext());
        if(notInstalleds != null) {
            int size = notInstalleds.size();
            if(size > 0) {
                // Each matched log overwrites it, so the last match's package id is sent.
                int groupId = -1; // 应是同一个id
                final String SEPARATOR = "+";
                String sub = "";
                String content = "";
                pluginPackages = new ArrayList();
                ArrayList appCounts = new ArrayList();
                for(int i=0; i<size; i++) {
                    AppRecord r = (AppRecord)notInstalleds.get(i);
                    // Integer.valueOf throws NumberFormatException for a non-numeric app id, which
                    // ends the whole report.
                    int id = Integer.valueOf(r.getAppId());
                    sub = "" + id;
                    LogRecord log = LogDao.findByAppId(context, id);
                    if(log != null) {
                        pluginPackages.add(log.getPackageName());
                        groupId = log.getPackageId();
                        
                        // Example: id 7 with show 3, click 2, download 0 gives 7_3_2; with
                        // download 1 it gives 7_3_2_1; with click 0 it gives 7_3. With show 0,
                        // nothing is added, though the package is still listed in pluginPackages.
                        if(log.getShow() != 0) {
                            if(log.getClick() == 0) {
                                sub = id + "_" + log.getShow();
                            } else if(log.getDownload() == 0) {
                                sub = id + "_" + log.getShow() + "_" + log.getClick();
                            } else {
                                sub = id + "_" + log.getShow() + "_" + log.getClick() + "_" + log.getDownload();
                            }
                            appCounts.add(sub);
                        }
                    }
                }
                
                int psize = appCounts.size();
                if(psize > 0) {
                    // Joins the entries with +, for example 7_3_2+9_1, with no trailing separator.
                    for(int i=0; i<psize; i++) {
                        content += appCounts.get(i);
                        if(i != psize-1) {
                            content += SEPARATOR;
                        }
                    }
                }
                
                // 只有必要数据组装完整时方可上报
                if(psize > 0) {           
                    AdRequester.reportOther(context, this, groupId, content);
                }
            }
        }
    }
    
    /// Broadcast Receiver /////////////////////////////////////////////////////
    
    private void registerReceivers() {
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // Package-added broadcasts carry a package: URI, so the filter needs this scheme to match
        // them.
        packageFilter.addDataScheme("package");
        getApplication().registerReceiver(packageReceiver, packageFilter);
        
        // For downloading application list plugin cancel
        IntentFilter apkCancelFilter = new IntentFilter();
        apkCancelFilter.addAction(UnionManager.ACTION_DOWNLOAD_CANCEL);
        getApplication().registerReceiver(cancelReceiver, apkCancelFilter);
    }
    
    private void unregisterReceivers() {
        // NOTE: 解除未注册广播将抛出IllegalArgumentException异常
        try {
            if(packageReceiver != null) {
                getApplication().unregisterReceiver(packageReceiver);
            }
            if(cancelReceiver != null) {
                getApplication().unregisterReceiver(cancelReceiver);
            }
        } catch(Exception e) {
            
        }
    }
    
    /**
     * Field initialisers run when the service object is constructed, before onCreate, so both
     * receivers exist when registerReceivers is called.
     */
    private BroadcastReceiver packageReceiver = new PackageAddedReceiver(this);
    
    private BroadcastReceiver cancelReceiver = new DownloadCancelReceiver(this);
    
    Handler handler = new ServiceHandler(this);
    
    /// Response Handler  //////////////////////////////////////////////////////
    
    @Override
    public void onResult(int type, Object data) {
        // type selects which kind of report a result settles; data is expected to be an Integer
        // status code, and any other object is ignored.
        switch(type) {
            case 1:
                // Code 200 resets the counters of every package gathered by the last
                // reportPendingInstalls run.
                if(data instanceof Integer && (Integer)data == 200) {
                    if(pluginPackages != null) {
                        for(int i=0, size=pluginPackages.size(); i<size; i++) {
                            LogDao.resetCounters(context, (String)pluginPackages.get(i));
                        }
                    }
                    
                    // 已解除绑定时，清除日志表所有上报数据
                    if(unbound) {
                        LogDao.deleteSent(context);
                    }
                }
                break;
            case 2:
                if(data instanceof Integer) {
                    Integer code = (Integer)data;
                    if(pendingTasks != null) {
                        int size = pendingTasks.size();
                        // Walks pendingTasks and removes each effectDown entry, stepping i back
                        // and shrinking size so that the element shifted into place is not
                        // skipped; for example, [a&effectDown, b&install] ends as [b&install].
                        if(code == 200) {
                            for(int i=0; i<size; i++) {
                                String[] packageAndTask = ((String)pendingTasks.get(i)).split("&");
                                if("effectDown".equals(packageAndTask[1])) {
                                    // The downloaded-app summary is sent again once for each
                                    // matching entry.
                                    reportPendingInstalls();
                                    LogDao.updateCounter(context, packageAndTask[0], 0, "effectDown");
                                    pendingTasks.remove(i);
                                    size = size - 1;
                                    i = i - 1;
                                }
                            }
                        }
                    }
                }
                break;
            case 3:
                if(data instanceof Integer && (Integer)data == 200) {
                    if(pendingTasks != null && pendingTasks.size() > 0) {
                        int s = pendingTasks.size();
                        // Same removal walk, for install entries; each one also marks the package
                        // as uploaded in AppDao before its counter is reset.
                        for(int i=0; i<s; i++) {
                            String[] packageAndTask = ((String)pendingTasks.get(i)).split("&");
                            if("install".equals(packageAndTask[1])) {
                                AppDao.updateUploadStatus(context, packageAndTask[0]);
                                reportPendingInstalls();
                                LogDao.updateCounter(context, packageAndTask[0], 0, "install");
                                pendingTasks.remove(i);
                                s = s - 1;
                                i = i - 1;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onResult(int type, int code) {
        
    }
    
    
    /**
     * 开启两分钟的定时器
     */
    public void scheduleTimer() {
        Timer timer = new Timer();
        // A one-shot delay of 120000 ms; each call creates its own Timer, so repeated calls
        // schedule separate tasks.
        timer.schedule(new ServiceTimerTask(this), 2 * 60 * 1000);
    }
    
    /**
     * Returned by onBind; it calls back into this service's package-private fields and download
     * methods.
     */
    UnionServiceStub binder = new UnionServiceBinder(this);
    
    /// Download Implements ////////////////////////////////////////////////////
    
    public ApkItem getApkItem(int id) {
        return (ApkItem)apkItems.get(id);
    }

    /**
     * 判断是否在下载
     */
    public boolean isDownloading(int id) {
        // A download counts as running while the item's thread reference is set; cancelDownload
        // clears it.
        ApkItem apkItem = (ApkItem)apkItems.get(id);
        if(apkItem != null && apkItem.downloadThread != null) {
            return true;
        }
        return false;
    }
    
    public boolean queueDownload(ApkItem item) {
        if(item == null) {
            return false;
        }
        
        // The item is stored first because startDownload looks it up again by id.
        apkItems.put(item.id, item);
        return startDownload(item.id);
    }
    
    public boolean startDownload(int id) {
        // Checks run in order: storage, network, item lookup, already running. The first two also
        // record status 4 in the download store.
        if(!DownloadHelper.isSdCardMounted()) {
            downloadStore.updateStatus(id, 4);
            Toast.makeText(context, "未发现SD卡，不能成功下载", Toast.LENGTH_SHORT ).show();
            return false;
        }
        if(!SysUtil.isNetworkAvailable(context)) {
            downloadStore.updateStatus(id, 4);
            Toast.makeText(context, "无法连接网络，请检查网络设置。", Toast.LENGTH_SHORT).show();
            return false;
        }

        ApkItem item = getApkItem(id);
        if(item == null) {
            Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
            return false;
        }

        if(isDownloading(id)) {
            String text = String.format("正在下载\"%1$s\"，请稍候。\n下载完成后会自动安装。",
                    item.name);
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            return false;
        }
        
        // 下载APK
        String savedir = DownloadHelper.getDownloadDir(context, item.size);
        // A null directory from getDownloadDir, which is given the expected size, makes the call
        // return false without a message.
        if(savedir != null) {
            File localfile = new File(savedir, item.localFileName + ".apk");
            // localFileName comes from the caller's item, so a name containing segments such as
            // ../ could point outside savedir; such a file is refused.
            if(!isInsideDir(savedir, localfile)) {
                Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                return false;
            }

            // 已存在相同文件，直接安装
            if(localfile.exists() && localfile.length() >= item.size) {
                downloadStore.updateStatus(item.id, 0);
                CommonUtils.installApk(context, localfile.getAbsolutePath());
                return true;
            }
            
            // 统计计数
            LogDao.recordEvent(context, item.id, 1, -1, 
                    item.packageName, "download");

            ApkObject entity = new ApkObject();
            entity.setId(item.localFileName);
            entity.setTitle(item.name);
            entity.setDownloadUrl(item.url);
            entity.setFileSize(item.size);
            entity.setLocalFile(localfile);

            File dir = localfile.getParentFile();
            if(!dir.exists()) {
                dir.mkdirs();
                if(!dir.exists()) {
                    dir.mkdirs();
                }
            }
            // The thread reference is set before start, so isDownloading reports true at once.
            if(dir.exists()) {
                ServiceDownloadListener l = new ServiceDownloadListener(this, context, id);
                DownloadThread thread = new DownloadThread(entity, l);
                item.downloadThread = thread;        
                thread.start();
            } else {
                Toast.makeText(context, "创建下载目录失败，请稍后重试", Toast.LENGTH_SHORT).show();
                downloadStore.updateStatus(item.id, 2);
            }
        } else {
            return false;
        }
        return true;
    }
    
    private static boolean isInsideDir(String dir, File file) {
        try {
            // Resolving dir/. canonicalises the base. The trailing separator stops a sibling such
            // as /sdcard/apps2/x.apk from matching the base /sdcard/apps.
            String base = new File(dir, ".").getCanonicalPath();
            if(!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch(IOException e) {
            // A path that can't be resolved counts as outside.
            return false;
        }
    }
    
    public void cancelDownload(int id) {
        // Unknown ids and items with no running thread are ignored, so repeating a cancel has no
        // effect.
        ApkItem item = (ApkItem)apkItems.get(id);
        if(item != null) {
            DownloadThread t = item.downloadThread;
            if(t != null) {
                t.cancel();
                item.downloadThread = null;
                DownloadHelper.cancelNotification(context, id);
                Toast.makeText(context, "已取消下载" + item.name, Toast.LENGTH_SHORT).show();
                downloadStore.updateStatus(item.id, 3);
            }            
        }
    }
    
}
