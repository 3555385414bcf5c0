/*
 * Payload of the app end event, with automatic-send flag.
 */
package com.quavatro.ingkee.autotrack.model;

import java.io.Serializable;

public class TrackAppEnd implements Serializable {
    public String end_time = "";
    public boolean is_auto = false;
}
