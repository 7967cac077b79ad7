/*
 * Carries a single URL string with a plain getter and setter and no checks.
 */
package com.brasavel.capsule.bean;

public class ConfirmUrlBean {
    private String carMesUrl;

    public String getCarMesUrl() {
        return carMesUrl;
    }

    public void setCarMesUrl(String carMesUrl) {
        this.carMesUrl = carMesUrl;
    }
}
