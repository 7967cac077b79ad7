package com.brasavel.capsule.bean;

/**
 * Answer of family_number/list.json. No field of it is read, so it holds none.
 */
public class SOSNumberBean {
}
