/*
 * Setup card whose init ServerSetupGUI.showCard calls when the card is shown.
 */
package com.beldelia.server.setup;

public interface SetupPanel {
    void init();
}
