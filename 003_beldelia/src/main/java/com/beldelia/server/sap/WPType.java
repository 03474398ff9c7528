/*
 * Integer indexes for work-process types, used as array positions in WPStats and as
 * SRWorkProcess.typeIndex, with code giving each type's short code.
 */
package com.beldelia.server.sap;

public class WPType {
    public static final int UNKNOWN     = 0;
    public static final int DIA         = 1;
    public static final int BACKGROUND  = 2;
    public static final int UPD         = 3;
    public static final int UPD2        = 4;
    public static final int SP0         = 5;
    public static final int ENQ         = 6;

    /**
     * Each code returned here maps back to the same index through SRWorkProcess.index, with --
     * ending as UNKNOWN; other indexes give an empty string.
     */
    public static String code(int index)
    {
        switch(index)
        {
            case UNKNOWN:return "--";
            case DIA:return "DIA";
            case BACKGROUND:return "BTC";
            case UPD:return "UPD";
            case UPD2:return "UP2";
            case SP0:return "SP0";
            case ENQ:return "ENQ";
            default:return "";
        }
    }

}
