package com.umeng.message.entity;

/**
 * Stand-in for the Umeng push SDK's message (see com.umeng.message.PushAgent): custom is the
 * message's custom content, the JSON the app acts on.
 */
public class UMessage {
    public String custom;
}
