package com.sx.support.logx;

/**
 * This interface is the type of logx tool.
 * logxWriter implements it; it declares no members.
 */

public interface logxType
{
}
