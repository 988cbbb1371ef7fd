/*
 * Runs a polling loop that sends transactions through ExportTransitZucchetti while the hrPortal
 * settings allow it and this node is the coordinator, then sleeps for the interval those settings
 * give. A change listener is registered only for the duration of run() and only stores the latest
 * event type for this bean id in an atomic field. The loop consumes that field after each sleep,
 * rereading the settings or dropping them, so hrPortalBean is only ever replaced on the loop's own
 * thread. One MemCheckTime is created per run and passed to every send call, so its timing state
 * carries over between cycles.
 */
package axs.export.hrPortal.daemon;

import axs.client.event.ObjectChangeEvent;
import axs.client.event.ObjectChangeListener;
import axs.export.hrPortal.client.ExportTransitZucchetti;
import axs.utilities.proxy.AxsIgnoreSslCertificate;
import axs.wsm.beans.ExtHrPortalBean;
import axs.wsm.core.WSM;
import axs.wsm.dao.DaoAbstractFactory;
import axs.wsm.exportTransitZucchetti.ExportTransitTask;
import axs.wsm.util.HrPortalStatusUtils;

import java.rmi.RemoteException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class DaemonExportTransitTask extends ExportTransitTask {

    private final Logger logger = Logger.getLogger("DaemonExportTransitTask");
    private ExtHrPortalBean hrPortalBean;
    /**
     * Kept apart from hrPortalBean so that event filtering and rereads still work after the bean
     * has been set to null.
     */
    private final int beanId;

    /**
     * -1 means no pending change; the listener thread writes it and the loop thread reads and
     * resets it.
     */
    private final AtomicInteger settingsChanged = new AtomicInteger(-1);

    protected DaemonExportTransitTask(ExtHrPortalBean hrPortalBean) {
        this.hrPortalBean = hrPortalBean;
        this.beanId = hrPortalBean.getId();
    }

    /**
     * Rilegge le impostazioni hrPortal dal database
     */
    public ExtHrPortalBean getHrPortalObjectSettings() {
        try {
            // A RemoteException yields null, which isWorking then treats as "not working" until a
            // later change event brings a rereading.
            return (ExtHrPortalBean)DaoAbstractFactory.getContainerfactory().hrPortal().readBean(beanId);
        }
        catch (RemoteException e) {
            logger.error("Could not load hrPortal settings; switching to default behavior", e);
            return null;
        }
    }

    /**
     * Checks run in order and stop at the first failure: bean present, export enabled, this node
     * coordinator, object configurator status accepted.
     */
    private boolean isWorking() {
        if (hrPortalBean == null) {
            return false;
        }
        if (!hrPortalBean.isExportTransEnabled()) {
            logger.debug("isWorking - enabled = false");
            return false;
        }
        if (!WSM.getInstance().isCoordinator()) {
            logger.debug("isWorking - coordinator = false");
            return false;
        }
        if(!HrPortalStatusUtils.checkObjectConfigurator(hrPortalBean.getId(),logger)){
            logger.debug("isWorking + isObjectConfiguratorEnabledAndStatusNormal = false");
            return false;
        }
        return true;
    }

    private final ObjectChangeListener cfgListener = new ObjectChangeListener() {
        @Override
        public void objectChanged(ObjectChangeEvent event) {
            // 255: bean type of the hrPortal settings
            if (event.getBeanType() == 255 && event.getBeanId() == beanId) {
                // Only the last event type before the next check is kept; an earlier event of
                // another type is overwritten.
                settingsChanged.set(event.getEventType());
            }
        }
    };

    public void run() {
        // Registered before the loop and removed in the finally block, so the listener never
        // outlives the run.
        WSM.dispatcher().addObjectListener(cfgListener);
        try {
            logger.debug("<---------------WS Zucchetti TASK NAME = " + getName() + "---------------------->");
            MemCheckTime time = new MemCheckTime();
            long ms = 0;
            while (!isFinished()) {
                logger.debug("loop......");
                if (isWorking()) {
                    // The ignore-SSL call is repeated on every working cycle while the flag is
                    // set, not only once.
                    if (hrPortalBean.isSslPolicyIgnore()) {
                        logger.debug("WSzucchetti Ignore SSL");
                        AxsIgnoreSslCertificate.ingoreSslCertificate();
                    }
                    try {
                        logger.debug("------------  Calling ExportTransitZucchetti ------------");
                        ExportTransitZucchetti etz = new ExportTransitZucchetti(hrPortalBean);
                        etz.sendTransactions(time);
                        logger.info("------------ END ExportTransitZucchetti ---------------");
                    } catch(Exception e) {
                        logger.error("Error while calling export " + e.getMessage(), e);
                    }
                }
                // When the bean has been dropped, ms keeps the interval from the last cycle; e.g.
                // a setting of 30 gives 30000 ms.
                if (hrPortalBean != null) {
                    ms = hrPortalBean.getExportTransMinTimeBetweenCall() * 1000;
                }
                sleepForAwhile(ms);
                checkSettingsChanged();
            }
        } catch (Exception ex) {
            logger.error("DaemonExportTransitTask ex = " + ex.getMessage(), ex);
        } finally {
            WSM.dispatcher().removeObjectListener(cfgListener);
        }
    }

    /**
     * A zero or negative interval means no pause; an interruption is only logged and the loop goes
     * on to its settings check.
     */
    private void sleepForAwhile(long interval) {
        try {
            if (interval > 0) {
                Thread.sleep(interval);
            }
        } catch (InterruptedException e) {
            logger.error("while sleeping", e);
        }
    }

    /**
     * Rileggo l'oggetto e lo imposto nel daemon. Deve essere chiamato solo dal Daemon in RUN
     */
    private void checkSettingsChanged() {
        logger.debug("checkSettingsChanged begin");
        // getAndSet reads and clears in one step, so an event arriving right after is kept for the
        // next cycle rather than lost.
        int eventType = settingsChanged.getAndSet(-1);
        switch (eventType) {
            case 0:
                logger.debug("Settings is changed");
                // A failed reread stores null here, which disables work until another change event
                // arrives.
                hrPortalBean = getHrPortalObjectSettings();
                break;
            case 2:
                hrPortalBean = null;
                break;
            default:
                break;
        }
        logger.debug("checkSettingsChanged end");
    }

    /**
     * makeCheck is true while fewer than secondsDelay seconds have passed since setLastCheckTime;
     * e.g. set at 10000 ms and checked at 14000 ms with delay 5 gives 4000 < 5000, true. Before
     * any set, lastCheckTime is 0, so it is false.
     */
    public static class MemCheckTime {
        private long lastCheckTime = 0;

        public void setLastCheckTime() {
            lastCheckTime = System.currentTimeMillis();
        }

        public boolean makeCheck(int secondsDelay) {
            return System.currentTimeMillis() - lastCheckTime < secondsDelay * 1000;
        }

    }
}
