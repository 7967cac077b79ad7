package com.brasavel.capsule.bean;

/**
 * Answer of record/list.json. No field of it is read, so it holds none.
 */
public class CareLogBean {
}
