/*
 * Static facade through which host code and the list page reach the download service. Construction
 * stores the context and starts binding on a separate thread. Each call then waits on the shared
 * static lock until ManagerServiceConnection publishes the service and calls notifyAll. A call
 * made on the main thread before binding completes is rerun on a new thread and returns at once
 * without a result. onDestroy either unbinds or only resends a status, depending on whether
 * downloads are still pending.
 */
package com.qihoo360.union.sdk;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Looper;

import com.qihoo360.union.db.AppDao;
import com.qihoo360.union.download.ApkItem;
import com.qihoo360.union.service.IUnionService;
import com.qihoo360.union.utils.SignatureVerifier;
import com.qihoo360.union.utils.SysUtil;

/**
 * 接口管理类，对外提供统一接口方法  
 */
public class UnionManager {
    /**
     * UnbindTask unbinds with this same object, so it has to be the one the binding was made with.
     */
    final ServiceConnection serviceConnection = new ManagerServiceConnection(this);  
    
    /** 
     * 私有静态变量，保持单例 
     */  
    static UnionManager instance = null;  
    
    /** 
     * sdk调用方传入的Context
     */  
    static Context appContext;
    
    /**
     * 通过IUnionService插件服务与apk插件交互
     */
    static IUnionService service = null;
    
    /**
     * The action and extra key are shared with DownloadCancelReceiver and the service's cancel
     * filter; the extra holds a download id, which the receiver reads with a default of -1.
     */
    public static final String ACTION_DOWNLOAD_CANCEL = "com.qihoo360.union.action.DOWNLOAD_CANCEL";
    public static final String EXTRA_KEY_DOWNLOAD_ID = "ID";
    
    /** 
     * 单例模式，防止被实例化  
     */
    private UnionManager(Context context) {
        // The field is static, so a later construction would replace the context used by every
        // static method.
        appContext = context;

        // 与后台插件服务进行绑定 
        Thread bindTask = new BindServiceThread(this);
        bindTask.start();
    }
    
    /** 
     * 获取 UnionManager 单例对象  
     */  
    public static UnionManager getInstance(Context context) {
        // Only the first call's context is kept; later calls return the existing instance even
        // when given a different context.
        if(instance == null) {  
            instance = new UnionManager(context);
        }
        return instance;
    }
    
    // 等待服务连接时使用的锁
    static Integer lock = 0;
    
    /**
     * appContext is set only by the constructor, so getInstance must have run before this static
     * method is called.
     */
    public static void startAppList() {
        SignatureVerifier.checkCaller(appContext, "UnionManager", SysUtil.getAppKey(appContext));
        
        if(instance == null) {  
            instance = new UnionManager(appContext);
        }

        // 开启应用列表页面 
        Thread task = new Thread(new AppListLauncher());
        // The launcher blocks until the connection exists, so it runs on its own thread rather
        // than the caller's.
        task.start();
    }
    
    /**
     * 获取SDK版本号
     */
    public String getSDKVersion() {
        return "0.1.6";
    }
    
    /**
     * The connection arrives on the main thread: waiting for it there would never end. Before the
     * service is bound, a call made there runs the given call on a new thread and returns true.
     */
    private static boolean deferredFromMainThread(Runnable call) {
        if(service==null && Looper.myLooper() == Looper.getMainLooper()) {
            // A freshly started Thread has no Looper, so when the call reruns there, this check
            // fails and the call blocks on the lock as normal.
            new Thread(call).start();
            return true;
        }
        return false;
    }
    
    /**
     * 供应用列表页下载插件apk文件操作
     */
    public static boolean downloadPluginApk(final ApkItem item) {
        boolean ret = false;
        // When the call is deferred, the caller always gets false, even if the rerun later starts
        // the download.
        if(deferredFromMainThread(new Runnable() { public void run() { downloadPluginApk(item); } })) {
            return ret;
        }
        try {
            synchronized(lock) {
                if(service==null) {
                    // Returns once onServiceConnected has stored the service and called notifyAll
                    // on the same lock object.
                    lock.wait();
                }
            }
            // Any exception, remote or local, leaves ret false.
            ret = service.download(item);
        } catch(Exception e) {
            
        }
        return ret;
    }
    
    /**
     * 供列表页为在线广告取消下载
     * @param id
     */
    public static void cancelDownloadPluginApk(final int id) {
        if(deferredFromMainThread(new Runnable() { public void run() { cancelDownloadPluginApk(id); } })) {
            return;
        }
        try {
            synchronized(lock) {
                if(service==null) {
                    lock.wait();
                }
            }
            service.cancelDownload(id);
        } catch(Exception e) {

        }
    }
    
    /**
     * 向service同步宿主activity的状态。
     * @param status activity状态
     */
    public void changeActivityStatus(final int status) {
        if(serviceConnection != null) {
            // Same pattern as the static calls: the deferred copy reruns this method on a worker
            // thread with the captured status.
            if(deferredFromMainThread(new Runnable() { public void run() { changeActivityStatus(status); } })) {
                return;
            }
            try {
                synchronized(lock) {
                    if(service==null) {
                        lock.wait();
                    }
                }
                service.changeActivityStatus(status);
            } catch(Exception e) {

            }
        }
    }
    
    /**
     * 通知service开启定时器。
     */
    public void startTimer() {
        if(serviceConnection != null) {
            if(deferredFromMainThread(new Runnable() { public void run() { startTimer(); } })) {
                return;
            }
            try {
                synchronized(lock) {
                    if(service==null) {
                        lock.wait();
                    }
                }
                service.startTimer();
            } catch(Exception e) {

            }
        }
    }

    /** 
     * 释放UnionManager对象所占用的资源
     */
    public void onDestroy() {
        if(serviceConnection != null) {
            // After UnbindTask has cleared the singleton, a second onDestroy does nothing.
            if(instance == null) {
                return;
            }
            
            // 判断是否存在待上报数据
            if(!AppDao.hasDownloadPending(appContext)) {
                Thread task = new Thread(new UnbindTask(this));
                task.start();
            } else {
                Thread task = new Thread(new StatusUpdateTask(this));
                task.start();
            }
        }
    }
}
