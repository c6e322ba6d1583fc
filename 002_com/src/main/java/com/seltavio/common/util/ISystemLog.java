package com.seltavio.common.util;

/**
 * The log an application reports its life to.
 */
public interface ISystemLog
{
}
