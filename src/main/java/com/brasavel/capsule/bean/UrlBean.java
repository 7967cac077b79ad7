package com.brasavel.capsule.bean;

/**
 * Answer of server/get.json. No field of it is read, so it holds none.
 */
public class UrlBean {
}
