package com.beldelia.server.logs;

/**
 * File Attachment for mail.
 */
public class SRMailAttachment {

    /**
     * File location on disk; filename is the name the recipient sees.
     */
    public String path = "";
    public String filename = "";

    public SRMailAttachment() {
    }

}
