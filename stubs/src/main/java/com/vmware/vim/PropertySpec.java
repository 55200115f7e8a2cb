package com.vmware.vim;

/** Replacement for the VI API 2.x client's property spec: yavijava's vim25 PropertySpec. */
public class PropertySpec extends com.vmware.vim25.PropertySpec
{
}
