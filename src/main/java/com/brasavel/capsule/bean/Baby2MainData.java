package com.brasavel.capsule.bean;

/**
 * Answer of home/get (BABY2_GET_MAIN). No field of it is read, so it holds none.
 */
public class Baby2MainData {
}
