package com.brasavel.capsule.bean;

/**
 * Answer of callRecords/list. No field of it is read, so it holds none.
 */
public class CallDataBean {
}
