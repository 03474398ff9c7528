/*
 * Plain holder for a named alert template with id, priority, description and a disabled flag.
 */
package com.beldelia.server.logs;

public class AlertSettingTemplate
{
    public int id=0;
    public int priority=0;
    public String name="";
    public boolean disabled=false;
    public String description="";

    public AlertSettingTemplate(String name)
    {
        this.name=name;
    }
}
