package com.renvino.app.util

object Constants {
    /** The server address; the JVM system property renvino.baseUrl points runs and tests elsewhere. */
    val BASE_URL: String = System.getProperty("renvino.baseUrl", "https://app-backend.example/")

    const val BLE_SERVICE_UUID = "4fafc201-1fb5-459e-8fcc-c5c9c331914b"

    // Per-slot switch characteristics (6 slots)
    const val CHAR_SWITCH_0_UUID = "b0b0c001-b5a3-f393-e0a9-e50e24dcca9e"
    const val CHAR_SWITCH_1_UUID = "b0b0c002-b5a3-f393-e0a9-e50e24dcca9e"
    const val CHAR_SWITCH_2_UUID = "b0b0c003-b5a3-f393-e0a9-e50e24dcca9e"
    const val CHAR_SWITCH_3_UUID = "b0b0c004-b5a3-f393-e0a9-e50e24dcca9e"
    const val CHAR_SWITCH_4_UUID = "b0b0c005-b5a3-f393-e0a9-e50e24dcca9e"
    const val CHAR_SWITCH_5_UUID = "b0b0c006-b5a3-f393-e0a9-e50e24dcca9e"
    /**
     * The list index is the slot number, so the order must stay slot 0 through slot 5.
     */
    val SWITCH_UUIDS = listOf(CHAR_SWITCH_0_UUID,CHAR_SWITCH_1_UUID,CHAR_SWITCH_2_UUID,CHAR_SWITCH_3_UUID,CHAR_SWITCH_4_UUID,CHAR_SWITCH_5_UUID)

    // Toy characteristics share the UUIDs of switches 4 and 5
    const val CHAR_TOY_A_UUID = CHAR_SWITCH_4_UUID
    /**
     * Toys A and B use the same characteristics as switch slots 4 and 5, so a write to either toy
     * reaches that slot.
     */
    const val CHAR_TOY_B_UUID = CHAR_SWITCH_5_UUID

    const val CHAR_STOP_ALL_UUID = "b0b0d001-b5a3-f393-e0a9-e50e24dcca9e"
    const val CHAR_DEVICE_ID_UUID = "b0b0e001-b5a3-f393-e0a9-e50e24dcca9e"
    const val CHAR_DEVICE_NAME_UUID = "b0b0e002-b5a3-f393-e0a9-e50e24dcca9e"

    // GPIO pins used: one per switch slot, 0 to 5
    val GPIO_PINS = intArrayOf(0, 1, 2, 3, 4, 5)

    const val NOTIFICATION_ID = 1001
    const val CHANNEL_ID = "renvino_bridge"
}
