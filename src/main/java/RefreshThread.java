/**
 * Thread which periodically updates and repaints the current form and the
 * registered animated items. The thread continues even if an Exception or
 * even an Error occurs.
 */
public class RefreshThread extends Thread {
    
    protected static boolean refreshing;
    private static ObjectList listeners;

    public void run() {
        Region region = new Region();
        long sleepTime = 100;
        Form3 form;
        for (;;) {
            try {
                Thread.sleep(sleepTime);
                form = AppContext.currentForm;
                if (form != null && ScreenManager.isShowing(form)) {
                    long now = System.currentTimeMillis();
                    long idle = now - form.lastActivity;
                    // forms idle for three minutes or longer are not updated
                    if (idle < 180000) {
                        form.update(now, region);

                        if (listeners != null) {
                            Object[] items = listeners.toArray();
                            for (int i = 0; i < items.length; i++) {
                                Animatable a = (Animatable) items[i];
                                if (a == null) {
                                    break;
                                }
                                a.updateScroll(now, region);
                            }                                
                        }  
                        // repaint the changed area
                        if (region.isChanged()) {
                            form.repaintRegion(region.getX(), region.getY(), region.getWidth(), region.getHeight());
                            region.reset();
                            sleepTime = 100;
                        }
                    }
                    // release appcontext if form has changed
                    if (refreshing && ScreenManager.getCurrentDisplayable(AppContext.display) != form) {
                         AppContext.currentForm = null;
                    }
                } else {
                    if (refreshing) {
                        AppContext.release();
                        refreshing = false;
                    }
                    sleepTime = 300;
                }
            } catch (InterruptedException e) {
                // do nothing
            } catch (Throwable t) {
                // keep the thread running
            }
        }
    }

    public static void addListener (Animatable listener) {
        if (listeners == null) {
            listeners = new ObjectList();
        }
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    public static void removeListener (Animatable listener) {
        if(listeners != null) {
            listeners.remove(listener);
        }
    }
    
}
