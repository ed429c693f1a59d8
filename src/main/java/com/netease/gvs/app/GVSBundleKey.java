/*
 * Empty class with no members; it holds no bundle keys yet.
 */
package com.netease.gvs.app;

public class GVSBundleKey {
}
