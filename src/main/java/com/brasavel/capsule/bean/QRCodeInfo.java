package com.brasavel.capsule.bean;

/**
 * Answer of holder/getQrCode.json. No field of it is read, so it holds none.
 */
public class QRCodeInfo {
}
