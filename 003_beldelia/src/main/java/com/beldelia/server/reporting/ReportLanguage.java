/*
 * Supported report languages, each with a code, a display name and a translated report title. The
 * values are used to parse requests and to build the prompt's language instructions.
 */
package com.beldelia.server.reporting;

public enum ReportLanguage{
    ENGLISH("en","English","SAP Resource and Buffer Review"),
    TURKISH("tr","Turkish","SAP Kaynak ve Tampon Bellek İncelemesi");
    public final String code,name,title;
    ReportLanguage(String code,String name,String title){this.code=code;this.name=name;this.title=title;}
    /**
     * Null, blank or "en" gives English and "tr" gives Turkish. Any other value, including "EN",
     * throws.
     */
    public static ReportLanguage parse(String value){if(value==null||value.isBlank()||value.equals("en"))return ENGLISH;if(value.equals("tr"))return TURKISH;throw new IllegalArgumentException("Choose English or Turkish for the report language");}
    /**
     * The text ends with a space so further instructions can be appended directly.
     */
    public String instructions(){return "Write the entire report in "+name+", using plain language for managers. Use that language for the title, headings, explanations, findings, recommendations, tables, chart labels, legends, footnotes and completion note. Title it '"+title+"'. Translate descriptive evidence labels, but preserve SAP identifiers, host/system names, metric IDs, numbers, units and the literal report period. Embed a Unicode TrueType font with Turkish glyphs (ç, ğ, ı, İ, ö, ş, ü), such as DejaVu Sans, in reportlab and charts. Check glyph rendering; do not replace Turkish letters with ASCII. Keep JSON manifest keys and machine values unchanged. ";}
}
