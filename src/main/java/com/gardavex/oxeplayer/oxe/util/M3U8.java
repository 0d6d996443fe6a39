/*
 * Holds a base path and an ordered list of segments, each a file reference with a duration in
 * seconds; getTsList hands out the list itself, not a copy, so later additions show through.
 */
package com.gardavex.oxeplayer.oxe.util;

import java.util.*;

public class M3U8 {
    private final List<Ts> tsList = new ArrayList<>();
    private String basepath;

    public String getBasepath() { return basepath; }

    public void setBasepath(String basepath) { this.basepath = basepath; }

    public List<Ts> getTsList() { return tsList; }

    public void addTs(Ts ts) { tsList.add(ts); }

    public static class Ts {
        private final String file;
        private final float seconds;

        public Ts(String file, float seconds) { this.file = file; this.seconds = seconds; }

        public String getFile() { return file; }

        public float getSeconds() { return seconds; }
    }
}
