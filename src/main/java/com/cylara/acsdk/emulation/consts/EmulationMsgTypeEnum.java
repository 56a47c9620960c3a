/*
 * Names the emulation message categories, each paired with the string getValue returns, such as
 * "gameController".
 */
package com.cylara.acsdk.emulation.consts;

public enum EmulationMsgTypeEnum {
    Bluetooth("bluetooth"),
    Wifi("wifi"),
    GameController("gameController");
    private final String value;


    EmulationMsgTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
