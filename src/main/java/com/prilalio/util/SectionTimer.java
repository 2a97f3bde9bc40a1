/*
 * Adds up wall-clock milliseconds per named section and formats them as a table. Only one section
 * runs at a time: start closes the running one, and stop adds its elapsed time to that section's
 * total. totals and counts are keyed by section name, while order keeps first-seen order for the
 * report.
 */
package com.prilalio.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class SectionTimer {

    Hashtable totals = new Hashtable();
    Hashtable counts = new Hashtable();
    List order = new ArrayList(32);
    String name;
    long startTime = -1;
    String currentSection = null;

    public SectionTimer(String name) {
        this.name = name;
    }

    public void stop() {
        if (currentSection != null) {
            long now = new Date().getTime();
            // A section's time is counted only here, so a report taken mid-section leaves out the
            // current run.
            totals.put(currentSection, ((Long)totals.get(currentSection)) + (now - startTime));
        }
        currentSection = null;
    }

    public void start(String section) {
        if (currentSection != null) {
            stop();
        }
        if (!order.contains(section)) {
            order.add(section);
            totals.put(section, (long)0);
            // The first start counts as run 1.
            counts.put(section, 1);
        } else {
            counts.put(section, ((Integer)counts.get(section)) + 1);
        }
        currentSection = section;
        startTime = new Date().getTime();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Time (s) \t      % \t     n \t  t per \t Section\n");
        sb.append("----------------------------\n");
        long total = 0;
        for (Iterator it = totals.values().iterator(); it.hasNext();) {
            total += (Long)it.next();
        }
        for (Iterator it = order.iterator(); it.hasNext();) {
            String key = (String)it.next();
            // Columns are seconds, share of the grand total, runs, seconds per run and name; e.g.
            // 1500 ms over 3 runs out of 3000 ms prints 1.500, 50.0 %, 3, 0.5000.
            sb.append(String.format("%8.3f \t %4.1f %% \t %5d \t %6.4f \t %s\n", (Long)totals.get(key)/1000.0f, (Long)totals.get(key)*100.0f/(float)total, counts.get(key), (Long)totals.get(key)/1000.0f/(Integer)counts.get(key), key));
        }
        sb.append("----------------------------\n");
        sb.append(String.format("%8.3f \t %3.1f %% \t %s\n", total/1000.0f, 100.0f, name != null ? name : "total"));
        return sb.toString();
    }

}
