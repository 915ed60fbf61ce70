/*
 * Asks the platform, through the running MIDlet's platformRequest, to open a URL on a background
 * thread that the constructor starts, then sets the game canvas's screen state to 5 if the request
 * returns normally.
 */
import javax.microedition.midlet.MIDlet;

/**
 * URL启动器，用于在新线程中打开外部链接
 */
public final class UrlLauncher implements Runnable {
    
    public String url = "";
    
    /**
     * 创建并启动URL启动器
     * @param url 要打开的URL地址
     */
    public UrlLauncher(String url) {
        this.url = url;
        Thread thread = new Thread(this);
        thread.start();
    }
    
    /**
     * 线程执行方法
     */
    public final void run() {
        // An exception from platformRequest skips the screen-state change and is discarded.
        try {
            // 使用平台请求打开URL
            GloftFBPT.instance.platformRequest(url);
            
            // 请求成功后切换游戏状态
            GameCanvas.screenState = 5;
        } catch (Exception e) {
            // 忽略可能的异常
        }
    }
}
