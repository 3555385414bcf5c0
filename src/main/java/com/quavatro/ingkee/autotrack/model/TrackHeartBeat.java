/*
 * Payload of the heartbeat event; unset string fields stay null.
 */
package com.quavatro.ingkee.autotrack.model;

import java.io.Serializable;

public class TrackHeartBeat implements Serializable {
    public String time;
    public String user_agent;
    public String is64bit;

    public boolean is_auto = false;

}
