/*
 * Holds eight public int constants with fixed values and no methods or behavior; nothing here
 * states what the numbers mean.
 */
package com.squareup.picasso.QV.fcicceccdhxtxcihczgenti;

public final class wbmajbylyavvvwvuljubuvsqavmmm {
    public static final int BYHEMYFZIF = 293734338;
    public static final int FSGTTIOZBR = -535196116;
    public static final int KYZTMSGOGT = 210332861;
    public static final int NVBBOSIYGI = -756720032;
    public static final int PCXLRPMSNJ = 1776619320;
    public static final int QODQKSIOYN = 1617538480;
    public static final int SSDWUCLAHC = 446387923;
    public static final int XHIXHDEEVE = 1598960156;
}
