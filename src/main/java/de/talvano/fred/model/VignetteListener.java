/*
 * Callback for vignette events; each listener reports tier MODEL (1) or GUI (2).
 */
package de.talvano.fred.model;

public interface VignetteListener {
    public int getTier();

    public void actionPerformed(VignetteEvent event);

    public final static class Tier {
        public static final int MODEL = 1;
        public static final int GUI = 2;
    }
}
