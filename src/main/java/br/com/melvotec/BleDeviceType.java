/*
 * Names the three BLE module families that select which service and characteristic UUIDs are used.
 */
package br.com.melvotec;

enum BleDeviceType {
    RFDUINO,
    BC118,
    NINA_B302
}
