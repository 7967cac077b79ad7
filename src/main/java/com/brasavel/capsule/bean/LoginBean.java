package com.brasavel.capsule.bean;

/**
 * Answer of member/regist. No field of it is read, so it holds none.
 */
public class LoginBean {
}
