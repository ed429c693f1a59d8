/*
 * Adds nothing of its own; it inherits event-bus registration and the picking behaviour.
 */
package com.netease.gvs.activity;

public class GVSGuideActivity extends GVSEventBusActivity {
}
