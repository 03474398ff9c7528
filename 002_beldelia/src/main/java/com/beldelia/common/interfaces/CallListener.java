/*
 * Callback that receives a CallResult when background work such as installing finishes.
 */
package com.beldelia.common.interfaces;

import com.beldelia.common.utils.CallResult;

public interface CallListener {
    boolean completed(CallResult result);
}
