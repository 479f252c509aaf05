/*
 * Empty implementation of IBootStrapService; it declares no members.
 */
package com.tallarix.rice.layouts.model;

public class BootStrapService implements IBootStrapService 
{
}
