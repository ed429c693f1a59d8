/*
 * Stand-in for ShareSDK's Yixin YXMessage, which no package registry serves: only the members this
 * app calls (the app only names the type).
 */
package cn.sharesdk.yixin.utils;

public class YXMessage {
}
