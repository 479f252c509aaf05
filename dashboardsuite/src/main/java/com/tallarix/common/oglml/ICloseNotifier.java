package com.tallarix.common.oglml;

/**
 * A component that can ask its container to close it (for example a Close button of an editor).
 */
public interface ICloseNotifier {
    /** The action that closes this component where it is shown. */
    void setCloseAction(Runnable closeAction);
}
