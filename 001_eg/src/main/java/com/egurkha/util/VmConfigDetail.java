package com.egurkha.util;

/** The detail of one configuration setting of a virtual host; the configuration tests name the type only. */
public class VmConfigDetail
{
}
