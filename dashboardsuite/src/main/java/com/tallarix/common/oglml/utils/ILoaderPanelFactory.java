package com.tallarix.common.oglml.utils;

import com.tallarix.swingbean.ILoaderPanel;

/**
 * Makes the panels that cover an editor while it loads.
 */
public interface ILoaderPanelFactory {
    ILoaderPanel createLoaderPanel();
}
