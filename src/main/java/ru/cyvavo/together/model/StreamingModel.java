/*
 * Tracks up to two balancer URLs that recently failed, each with the time of its failure, and
 * treats a failure as forgotten one minute later. setFailedUrl records or refreshes a failure, and
 * setValidUrl clears one. hasValidUrls and getBrokenUrls first drop expired entries and then
 * report what remains. The two SparseArrays are kept in step: every key present in
 * balancerFailedURLs also has a time in balancerFailTimes.
 */
package ru.cyvavo.together.model;

import android.util.SparseArray;

import java.util.Calendar;

import ru.cyvavo.core.utils.log.TLog;

public class StreamingModel {

    // failed balancer URLs
    private SparseArray<String> balancerFailedURLs;
    // moment of balancer error
    private SparseArray<Long> balancerFailTimes;
    // keys for balancer URL collection
    private static final int FIRST = 111;
    /**
     * Only these two slot keys are ever used, so at most two failed URLs are tracked at once.
     */
    private static final int SECOND = 222;

    // delay in milliseconds
    private static final long RESET_DELAY = 1000 * 60;

    public StreamingModel() {
        balancerFailedURLs = new SparseArray<String>();
        balancerFailTimes = new SparseArray<Long>();
    }

    public void setFailedUrl(String url) {
        if (url == null || url.isEmpty())
            return;

        // we created that current time thing once on the start of the function
        long curTime = Calendar.getInstance().getTimeInMillis();

        // remove out-dated balancers first
        cleanMap(curTime);

        // check if that URL is already in the map
        String firstUrl = balancerFailedURLs.get(FIRST);
        String secondUrl = balancerFailedURLs.get(SECOND);

        // A URL already in a slot only gets its time refreshed, which restarts its one-minute
        // expiry. A new URL takes the first free slot. If both slots hold other URLs, the new one
        // is only logged and is not recorded.
        if (firstUrl != null && firstUrl.equals(url))
            balancerFailTimes.put(FIRST, curTime);
        else if (secondUrl != null && secondUrl.equals(url))
            balancerFailTimes.put(SECOND, curTime);
            // if not - we add it to the first available slot
        else if (firstUrl == null) {
            // append falls back to put when the key is not larger than the existing keys, so
            // filling FIRST while SECOND is present still keeps the array ordered.
            balancerFailedURLs.append(FIRST, url);
            balancerFailTimes.append(FIRST, curTime);
        }
        else if (secondUrl == null) {
            balancerFailedURLs.append(SECOND, url);
            balancerFailTimes.append(SECOND, curTime);
        }
        else TLog.d(this, "Something impossible");
    }

    public void setValidUrl(String url) {
        if (url == null || url.isEmpty())
            return;

        // check if that URL is already in the map
        String firstUrl = balancerFailedURLs.get(FIRST);
        String secondUrl = balancerFailedURLs.get(SECOND);

        // Removing by index relies on the time array holding the same key, so the URL and its time
        // are dropped together to keep the arrays in step.
        if (firstUrl != null && firstUrl.equals(url)) {
            balancerFailedURLs.remove(FIRST);
            balancerFailTimes.removeAt(balancerFailTimes
                    .indexOfKey(FIRST));
        }
        else if (secondUrl != null && secondUrl.equals(url)) {
            balancerFailedURLs.remove(SECOND);
            balancerFailTimes.removeAt(balancerFailTimes
                    .indexOfKey(SECOND));
        }
    }

    /**
     * Returns false only when both slots hold unexpired failures. For example, a failure at time t
     * checked at t+60000 ms is dropped first, so the result is true.
     */
    public boolean hasValidUrls() {
        boolean result = false;

        long curTime = Calendar.getInstance().getTimeInMillis();
        cleanMap(curTime);

        if ((balancerFailedURLs.indexOfKey(FIRST) >= 0) &&
                (balancerFailedURLs.indexOfKey(SECOND) >= 0))
            return result;

        result = true;
        return result;
    }

    /**
     * Does not prune expired entries, so a failure older than a minute still counts until another
     * call runs cleanMap. The result is true when neither slot holds a URL.
     */
    public boolean allUrlsAreOK() {
        boolean result = false;

        if (balancerFailedURLs.size() == 0 &&
                balancerFailTimes.size() == 0)
            result = true;

        if (balancerFailedURLs.get(FIRST) == null &&
                balancerFailedURLs.get(SECOND) == null)
            result = true;

        return result;
    }

    /**
     * Returns null when nothing has failed, otherwise one URL or both joined as first,second.
     * Empty strings are skipped, although setFailedUrl never stores them.
     */
    public String getBrokenUrls() {
        String result = null;

        long curTime = Calendar.getInstance().getTimeInMillis();
        cleanMap(curTime);

        String firstUrl = balancerFailedURLs.get(FIRST);
        String secondUrl = balancerFailedURLs.get(SECOND);

        if (firstUrl == null || firstUrl.isEmpty())
            ;
        else
            result = firstUrl;

        if (secondUrl == null || secondUrl.isEmpty())
            ;
        else {
            if (result == null)
                result = secondUrl;
            else
                result += "," + secondUrl;
        }

        return result;
    }

    /**
     * An entry expires once at least RESET_DELAY has passed. A failure at 1000 checked at 61000
     * gives a gap of 60000 and is removed; checked at 60999, it stays. Each expired slot is
     * removed from both arrays together.
     */
    private void cleanMap(long curTime) {
        if (balancerFailedURLs.size() == 0)
            return;

        long failTime;

        // we'll check if the first-to-be element is out-dated and if it is - delete it
        if ((balancerFailedURLs.indexOfKey(FIRST) >= 0) &&
                (balancerFailTimes.indexOfKey(FIRST) >= 0)) {
            failTime = balancerFailTimes.get(FIRST);
            if (curTime - failTime >= RESET_DELAY) {
                balancerFailedURLs.remove(FIRST);
                balancerFailTimes.removeAt(balancerFailTimes
                        .indexOfKey(FIRST));
            }
        }

        // we'll check if the second element is out-dated and if it is - delete it
        if ((balancerFailedURLs.indexOfKey(SECOND) >= 0) &&
                (balancerFailTimes.indexOfKey(SECOND) >= 0)) {
            failTime = balancerFailTimes.get(SECOND);
            if (curTime - failTime >= RESET_DELAY) {
                balancerFailedURLs.remove(SECOND);
                balancerFailTimes.removeAt(balancerFailTimes
                        .indexOfKey(SECOND));
            }
        }
    }

}
