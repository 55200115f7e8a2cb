/*
 * Polls one or more PHP-FPM status pages and reports thirteen values per pool: gauges read
 * straight from the page, three counters turned into increases since the last call, and two
 * percentages. computeMeasures walks the comma-separated URL list and calls returnMeasures for
 * each URL to fetch the page lines over HTTP or HTTPS, with checkForTimeout bounding the wait. It
 * then scans the lines for "key: value" pairs. Previous counter readings live in hTable under the
 * URL joined with the pool name. The measure fields persist across URLs and calls, so a key absent
 * from a page keeps the last value set.
 */
import com.eg.EgSSL;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class NginxPHPFPMTest extends GenericTest {

    /**
     * -5.0 marks a value not yet read; every field is reset to it when a page cannot be fetched.
     */
    double pManagerTerm = -5.0;
    double acceptedRequests = -5.0;
    double listenQueue = -5.0;
    double maxListenQueue = -5.0;
    double listenQueueLen = -5.0; 
    double pOfListenQueueUsage = -5.0;
    double idleProcesses = -5.0;
    double activeProcesses = -5.0;
    double totalProcesses = -5.0;
    double pOfActiveProcesses = -5.0;
    double maxActiveProcesses = -5.0;
    double maxChildrenReached = -5.0;
    double slowRequests = -5.0;
    /**
     * Maps URL plus pool name to a three-element list of the last raw accepted conn, max children
     * reached and slow requests counts, the baselines for the increases.
     */
    Hashtable hTable = new Hashtable();
    /**
     * Holds the URL being processed; returnMeasures reads this field, so it must be set before
     * that call.
     */
    String url = "";
    String nUrls = "";
    boolean isSsl = false;
    public NginxPHPFPMTest(String[] args) {
        super(args);
        // The URL list is read once here, so each call to computeMeasures polls the same URLs.
        setMeasureCount(measureCount);
        nUrls = getValueForParam("Status_Page_URL(s)");
    }

    public void computeMeasures(Hashtable args) {
        try {
            // One try wraps the whole loop, so an exception for one URL, such as a non-numeric
            // value, skips every URL after it in this call.
            StringTokenizer st = new StringTokenizer(nUrls, ",");
            while (st.hasMoreTokens()) {
                url = st.nextToken();
                if(url != null && url.startsWith("https"))
                    isSsl = true;

                ArrayList list = returnMeasures();
                /* no status data: reset measures to -5 */

                if (list == null) {
                    this.pManagerTerm = -5.0;
                    this.acceptedRequests = -5.0;
                    this.listenQueue = -5.0;
                    this.maxListenQueue = -5.0;
                    this.listenQueueLen = -5.0;
                    this.pOfListenQueueUsage = -5.0;
                    this.idleProcesses = -5.0;
                    this.activeProcesses = -5.0;
                    this.totalProcesses = -5.0;
                    this.pOfActiveProcesses = -5.0;
                    this.maxActiveProcesses = -5.0;
                    this.maxChildrenReached = -5.0;
                    this.slowRequests = -5.0;
                    // Skipping to the next URL means nothing is reported for this one this call;
                    // the -5.0 values only show if a later page lacks those keys.
                    continue;
                } else {

                    String poolName = ""; 
                    double a_Accepted_Conn = 0;
                    double a_Max_children = 0;
                    double a_Slow_requests = 0;
                    String value = "";
                    for(int i=0; i<list.size(); i++) {
                        String line = (String)list.get(i);
                        int index = 0;
                        // Each check is a separate if and takes the text after the first colon.
                        // The startsWith guards below stop "listen queue:" and "active processes:"
                        // from also matching the max lines that contain them.
                        if (line.indexOf("pool:") >= 0) {
                            index = line.indexOf(":");
                            if (index != -1) {
                                poolName = line.substring(index + 1).trim();
                            }
                        }
                        if (line.indexOf("process manager:") >= 0) {
                            index = line.indexOf(":");
                            if (index != -1) {
                                value = line.substring(index + 1).trim();
                                // The mode is coded 0 for dynamic, 1 for static and 2 for
                                // ondemand; any other text leaves the previous code in place.
                                if (value.equalsIgnoreCase("dynamic")) {
                                    pManagerTerm = 0;
                                } else if (value.equalsIgnoreCase("static")) {
                                    pManagerTerm = 1;
                                } else if (value.equalsIgnoreCase("ondemand")) {
                                    pManagerTerm = 2;
                                }
                            }
                        }
                        if (line.indexOf("accepted conn:") >= 0) {
                            index = line.indexOf(":");
                            if (index != -1) {
                                // Only this counter is parsed as a long. The others use
                                // Integer.parseInt, so a value outside the int range throws and
                                // ends the URL loop.
                                a_Accepted_Conn = Long.parseLong(
                                        line.substring(index + 1).trim());
                            }
                        }
                        if ((line.indexOf("listen queue:") >= 0) &&
                                (line.trim().startsWith("listen queue"))) {
                            index = line.indexOf(":");
                            if (index != -1) {
                                listenQueue = Integer.parseInt(line.substring(
                                            index + 1).trim());
                            }
                        }
                        if (line.indexOf("max listen queue:") >= 0) {
                            index = line.indexOf(":");
                            if (index != -1) {
                                maxListenQueue = Integer.parseInt(
                                        line.substring(index + 1).trim());
                            }
                        }
                        if (line.indexOf("listen queue len:") >= 0) {
                            index = line.indexOf(":");
                            if (index != -1) {
                                listenQueueLen = Integer.parseInt(
                                        line.substring(index + 1).trim());
                            }
                        }
                        if (line.indexOf("idle processes:") >= 0) {
                            index = line.indexOf(":");
                            if (index != -1) {
                                idleProcesses = Integer.parseInt(
                                        line.substring(index + 1).trim());
                            }
                        }
                        if ((line.indexOf("active processes:") >= 0) &&
                                (line.trim().startsWith("active processes"))) {
                            index = line.indexOf(":");
                            if (index != -1) {
                                activeProcesses = Integer.parseInt(
                                        line.substring(index + 1).trim());
                            }
                        }
                        if (line.indexOf("total processes:") >= 0) {
                            index = line.indexOf(":");
                            if (index != -1) {
                                totalProcesses = Integer.parseInt(line.substring(
                                            index + 1).trim());
                            }
                        }
                        if (line.indexOf("max active processes:") >= 0) {
                            index = line.indexOf(":");
                            if (index != -1) {
                                maxActiveProcesses = Integer.parseInt(
                                        line.substring(index + 1).trim());
                            }
                        }
                        if (line.indexOf("max children reached:") >= 0) {
                            index = line.indexOf(":");
                            if (index != -1) {
                                a_Max_children = Integer.parseInt(line.substring(
                                            index + 1).trim());
                            }
                        }
                        if (line.indexOf("slow requests:") >= 0) {
                            index = line.indexOf(":");
                            if (index != -1) {
                                a_Slow_requests = Integer.parseInt(line.substring(
                                            index + 1).trim());
                            }
                        }
                    }

                    ArrayList toCompute;
                    // On the first run only baselines are stored, so the three increase measures
                    // keep their current field values, -5.0 on a new instance. Later runs report
                    // the rise since the last call: stored 1000 and read 1250 gives 250, and 1250
                    // is then stored.
                    if (firstTime) {
                        toCompute = new ArrayList();
                        toCompute.add(new Double(a_Accepted_Conn));
                        toCompute.add(new Double(a_Max_children));
                        toCompute.add(new Double(a_Slow_requests));
                        hTable.put(url + poolName, toCompute);
                    } else {
                        toCompute = (ArrayList)hTable.get(url + poolName);
                        if (toCompute != null) {
                            acceptedRequests = a_Accepted_Conn - Double.parseDouble(
                                    toCompute.get(0).toString());
                            maxChildrenReached = a_Max_children - Double.parseDouble(
                                    toCompute.get(1).toString());
                            slowRequests = a_Slow_requests - Double.parseDouble(
                                    toCompute.get(2).toString());
                            /* update the values */
                            toCompute.set(0, new Double(a_Accepted_Conn));
                            toCompute.set(1, new Double(a_Max_children));
                            toCompute.set(2, new Double(a_Slow_requests));
                        } else {
                            toCompute = new ArrayList();
                            toCompute.add(new Double(a_Accepted_Conn));
                            toCompute.add(new Double(a_Max_children));
                            toCompute.add(new Double(a_Slow_requests));
                            hTable.put(url + poolName, toCompute);
                            /* set measures */
                            acceptedRequests = a_Accepted_Conn;
                            maxChildrenReached = a_Max_children;
                            slowRequests = a_Slow_requests;
                        }
                    }
                    // Recomputed only when the total is positive, otherwise the earlier percentage
                    // stays; 3 active of 8 total gives 37.5.
                    if (totalProcesses > 0) {
                        pOfActiveProcesses = roundDecimal(((activeProcesses / totalProcesses) *
                                    100), 2);
                    }
                    // For example, listen queue 2 with length 128 gives 1.5625, which rounds to
                    // 1.56.
                    if (listenQueueLen > 0) {
                        pOfListenQueueUsage = roundDecimal((listenQueue / listenQueueLen) *
                                100, 2);
                    }
                    // The position of each value in this list fixes its measure slot for the pool,
                    // so the order must not change.
                    ArrayList measures = new ArrayList();
                    measures.add(new Double(pManagerTerm));
                    measures.add(new Double(acceptedRequests));
                    measures.add(new Double(listenQueue));
                    measures.add(new Double(maxListenQueue));
                    measures.add(new Double(listenQueueLen));
                    measures.add(new Double(pOfListenQueueUsage));
                    measures.add(new Double(idleProcesses));
                    measures.add(new Double(activeProcesses));
                    measures.add(new Double(totalProcesses));
                    measures.add(new Double(pOfActiveProcesses));
                    measures.add(new Double(maxActiveProcesses));
                    measures.add(new Double(maxChildrenReached));
                    measures.add(new Double(slowRequests));
                    addNewMeasure(poolName, measures);
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed; pools already passed to addNewMeasure in this call
            // stay reported.
            logToErrorFile("Error", this.entity, "Error occured in NginxPHPFPMTest " + e.toString());
        }
    }

    /**
     * Returns the page lines only when the fetch finished within the timeout, got status 200 and
     * yielded at least one line. Every other outcome, including an exception, gives null, and the
     * connection is disconnected on every path.
     */
    private ArrayList returnMeasures() {
        HttpURLConnection urlcon = null;

        if (isSsl) {
            // The field is copied first because the local URL declared below is also named url and
            // hides the field inside this block.
            String sslUrl = url;
            EgSSL.getInstance();
            EgSSL.enableSSL();
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            try {
                // HTTPS connections get their own SSL context, built with TrustAllTrustManager,
                // and MyHostnameVerifier in place of the defaults.
                TrustManager[] managers = new TrustManager[1];
                managers[0] = new TrustAllTrustManager();
                KeyManager[] keys = null;

                SSLContext context = SSLContext.getInstance("SSL");
                context.init(keys, managers, new SecureRandom());
                URL url = new URL(sslUrl);

                urlcon = (HttpURLConnection) url.openConnection();
                if (urlcon instanceof HttpsURLConnection) {
                    HttpsURLConnection httpsCon = (HttpsURLConnection) urlcon;
                    httpsCon.setSSLSocketFactory(context.getSocketFactory());
                    httpsCon.setHostnameVerifier(new MyHostnameVerifier());
                }

                urlcon.connect();
                ConnectionThread cThread = new ConnectionThread(urlcon, false);
                // code and data are read from the thread only when it was seen to finish; after a
                // timeout both stay unset and null is returned.
                boolean finished = checkForTimeout(cThread);
                ArrayList lines = null;
                int code = 0;
                if (finished) {
                    code = cThread.code;
                    lines = cThread.data;
                }

                urlcon.disconnect();
                urlcon = null;
                if (!finished) {
                    return null;
                }
                if (code == 200) {
                    if (lines != null && lines.size() != 0) {
                        return lines;
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                if (urlcon != null) {
                    urlcon.disconnect();
                }
                return null;
            }
        } else {
            String nUrl = url;
            try {
                URL url = new URL(nUrl);

                urlcon = (HttpURLConnection) url.openConnection();
                urlcon.connect();

                ConnectionThread cThread = new ConnectionThread(urlcon, false);
                boolean finished = checkForTimeout(cThread);
                ArrayList lines = null;
                int code = 0;
                if (finished) {
                    code = cThread.code;
                    lines = cThread.data;
                }

                urlcon.disconnect();
                urlcon = null;
                if (!finished) {
                    return null;
                }
                if (code == 200) {
                    if (lines != null && lines.size() != 0) {
                        return lines;
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                if (urlcon != null) {
                    urlcon.disconnect();
                }
                return null;
            }
        }
    }

    /**
     * Polls in sleeps of up to 250 ms until the thread reports done, or until the summed sleep
     * time reaches timeout or the clock goes backwards; it then interrupts and stops the thread.
     * With a timeout of 600, two full sleeps add 500, the last sleep shrinks to 100, and then
     * accumTime reaches 600 and false is returned.
     */
    private boolean checkForTimeout(ConnectionThread cThread) {
        boolean finished = false;
        long accumTime = 0;
        long timeInSleep = 250;

        for (;/*sleep/check completion loop*/ ;) {
            long timeBefore = System.currentTimeMillis();
            suspendForPeriod(timeInSleep);
            if (cThread.done == true) {
                finished = true;
                break;
            }

            long timeAfter = System.currentTimeMillis();
            long timeDelta = (timeAfter - timeBefore);
            accumTime += timeDelta;
            /* give up when the timeout is reached or the clock went backwards */
            if (accumTime >= timeout || timeDelta < 0) {
                cThread.interrupt();
                Thread.currentThread().yield();
                cThread.stop();
                break;
            }
            if ((timeout - accumTime) < timeInSleep) {
                timeInSleep = (timeout - accumTime);
            }
            if (timeInSleep <= 0) {
                cThread.interrupt();
                Thread.currentThread().yield();
                cThread.stop();
                break;
            }
        }
        return finished;
    }

    /**
     * Rounds half up to the given number of decimals. Building from Double.toString uses the
     * shortest decimal text, so 2.345 becomes 2.35 instead of following the binary value just
     * below it. A negative precision throws IllegalArgumentException.
     */
    private double roundDecimal(double d, int precision) {
        if (precision < 0) {
            throw new IllegalArgumentException();
        }
        BigDecimal toBigDecimal = new BigDecimal(Double.toString(d));
        toBigDecimal = toBigDecimal.setScale(precision, RoundingMode.HALF_UP);
        return toBigDecimal.doubleValue();
    }

    /**
     * Sleeps until the whole period has passed, recomputing the remaining time after each wake. An
     * interrupt or early wake shortens only one sleep and is swallowed, and a period of zero or
     * less returns at once.
     */
    private void suspendForPeriod(long period) {
        long endTime = System.currentTimeMillis() + period;
        while (period > 0) {
            try {
                Thread.sleep(period);
            } catch (Exception e) {
            }
            period = endTime - System.currentTimeMillis();
        }
    }

}
