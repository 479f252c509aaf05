package com.tallarix.common.util;

/**
 * An object that holds listeners or resources and must be closed when it is no longer shown.
 */
public interface IMustBeClosed {
    void close();
}
