/*
 * Metadata for one result column; index is the 1-based JDBC column number.
 */
package com.beldelia.common.database;

public class SRColumn {
    public int index = 0;
    public String name = "";
    public String label = "";
    public String cls  = "";
    public String type = "";
    /**
     * Note that name comes before label in the arguments.
     */
    public SRColumn(int index, String name, String label, String cls, String type) {
        this.index = index;
        this.name = name;
        this.cls  = cls;
        this.label = label;
        this.type = type;
    }
}
