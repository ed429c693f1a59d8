package com.netease.gvs.entity;

/**
 * 项目Base Entity类
 * 
 */
public class GVSBaseEntity {
}
