package com.brasavel.capsule.bean;

import java.io.Serializable;

/**
 * A holder's class-mode schedule: on/off, a morning and an afternoon range ("hh:mm-hh:mm",
 * the afternoon one on the 12-hour scale) and the week days ("0000000" mask).
 */
public class TimeRangeSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean status;
    private String amSec;
    private String pmSec;
    private String repeatExpression;

    public boolean getStatus() {
        return status;
    }

    public String getAmSec() {
        return amSec;
    }

    public String getPmSec() {
        return pmSec;
    }

    public void setPmSec(String pmSec) {
        this.pmSec = pmSec;
    }

    public String getRepeatExpression() {
        return repeatExpression;
    }
}
