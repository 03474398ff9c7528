/*
 * Carries a status filter, start, end and name for a job-list request.
 */
package com.beldelia.server.sap.controller;

public class SAPJobListRequest {
    public String statuses = "";
    public String start;
    public String end;
    public String name = "";
}
