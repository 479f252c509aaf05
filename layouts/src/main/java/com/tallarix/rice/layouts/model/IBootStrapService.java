/*
 * Interface with no methods; BootStrapService implements it.
 */
package com.tallarix.rice.layouts.model;

public interface IBootStrapService 
{
}
