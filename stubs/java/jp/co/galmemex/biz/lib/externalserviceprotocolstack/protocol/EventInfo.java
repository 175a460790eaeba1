/*
 * Stand-in for the external-service protocol stack library, which no package registry serves.
 * One event for the client: its name and its JSON body.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol;

public class EventInfo {
    public final String name;
    public final String json;

    public EventInfo(String name, String json) {
        this.name = name;
        this.json = json;
    }
}
